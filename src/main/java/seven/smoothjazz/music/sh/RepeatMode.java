/*
 * Decides how Playlist moves at a track's end and past the list's ends.
 */
package seven.smoothjazz.music.sh;

public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
