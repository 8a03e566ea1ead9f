package seven.smoothjazz.music.sh;

/**
 * What the playlist manager last did or is doing, reported by getStatus and in its ERROR
 * broadcast.
 */
public enum ExpandStatus {
	NONE, LOADING, LOADED, EXPANDING, EXPANDED, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
