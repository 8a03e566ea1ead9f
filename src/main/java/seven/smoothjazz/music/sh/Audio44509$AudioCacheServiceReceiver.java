package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The activity's onStart registers no receiver of this type.
 */
public class Audio44509$AudioCacheServiceReceiver extends BroadcastReceiver
{
	/*package*/ Audio44509 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// No cache events are handled here
	}
}
