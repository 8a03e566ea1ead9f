package seven.smoothjazz.music.sh;

import android.os.Binder;

/**
 * The binder AudioCacheService returns: hands a bound client the service itself.
 */
public class CacheBinder extends Binder
{
	final AudioCacheService service;

	public CacheBinder(AudioCacheService service)
	{
		this.service = service;
	}
}
