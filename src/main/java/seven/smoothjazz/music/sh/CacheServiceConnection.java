package seven.smoothjazz.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives Audio44509 the bound AudioCacheService as cacheService, and takes it away when the
 * service goes.
 */
public class CacheServiceConnection implements ServiceConnection
{
	private final Audio44509 activity;

	public CacheServiceConnection(Audio44509 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		activity.cacheService = ((CacheBinder)binder).service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		activity.cacheService = null;
	}
}
