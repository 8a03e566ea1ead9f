/*
 * Download and file states of one cached URL, kept in CacheItem.
 */
package seven.smoothjazz.music.sh;

public enum CacheStatus
{
	NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
