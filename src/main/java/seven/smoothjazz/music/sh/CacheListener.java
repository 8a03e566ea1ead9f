package seven.smoothjazz.music.sh;

/**
 * Told of the status changes in an AudioCacheMap; also names the cache folder, which the map,
 * having no Context, cannot know itself.
 */
public interface CacheListener
{
	void onStatusChange(String key, CacheStatus status);

	String getCacheDirectory();
}
