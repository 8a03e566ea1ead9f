package seven.smoothjazz.music.sh;

/**
 * Told by AsyncFileTask, on the main thread, whether a cached file is gone: then the item is no
 * longer cached and DELETED is broadcast, otherwise the error.
 */
public class FileDeleteCallback
{
	private final AudioCacheService service;
	private final String url;
	private final String path;

	public FileDeleteCallback(AudioCacheService service, String url, String path)
	{
		this.service = service;
		this.url = url;
		this.path = path;
	}

	void onDeleted(boolean deleted)
	{
		if( deleted )
		{
			service.setCached(url, false);
			service.setStatus(url, CacheStatus.READY);
			service.broadcastDeleted(url, path);
		}
		else
		{
			service.broadcastErrorMessage(url, "Cannot delete " + path);
		}
	}
}
