package seven.smoothjazz.music.sh;

/**
 * One URL in the audio cache: its download status, playback progress, whether its file is
 * complete, and the file's path.
 */
public class CacheItem
{
	CacheStatus status = CacheStatus.NONE;
	int progress;
	boolean cached;
	String filePath = "";

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
