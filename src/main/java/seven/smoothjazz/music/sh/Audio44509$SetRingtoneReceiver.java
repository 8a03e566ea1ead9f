/*
 * Holds the activity it is built with and receives the ringtone service's set and error broadcasts
 * that the activity registers it for, taking no action on them.
 */
package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio44509$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio44509 activity;
	public Audio44509$SetRingtoneReceiver(Audio44509 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Neither broadcast is handled here
	}
}
