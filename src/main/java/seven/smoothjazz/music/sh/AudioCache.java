package seven.smoothjazz.music.sh;

/**
 * The audio cache's index as AudioCacheService and AudioCacheMap offer it: for each URL its
 * file, download status, playback progress and whether the file is complete.
 */
public interface AudioCache
{
	String getCacheDirectory();

	boolean contains(String key);

	CacheItem getItem(String key);

	void setProgress(String key, int progress);

	void setProgressAndStatus(String key, int progress, CacheStatus status);

	void setCached(String key, boolean cached);

	boolean isCached(String key);

	void setStatus(String key, CacheStatus status);

	CacheStatus getStatus(String key);

	void setFilePath(String key, String filePath);

	String getFilePath(String key);

	String getFileName(String key);

	String createTempPath(String key);

	void setListener(CacheListener listener);
}
