package seven.smoothjazz.music.sh;

import java.io.File;

/**
 * Passes the cache map's status changes on to AudioCacheService's STATUS_CHANGE broadcast and
 * gives the map the "audio" folder in the service's cache folder.
 */
public class ServiceCacheListener implements CacheListener
{
	private final AudioCacheService service;

	public ServiceCacheListener(AudioCacheService service)
	{
		this.service = service;
	}

	@Override
	public void onStatusChange(String key, CacheStatus status)
	{
		service.broadcastStatusChange(key, status);
	}

	@Override
	public String getCacheDirectory()
	{
		return new File(service.getCacheDir(), "audio").getPath();
	}
}
