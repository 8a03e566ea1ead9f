package seven.smoothjazz.music.sh;

/**
 * The playback state that AudioService broadcasts by name and that a playlist remembers.
 */
public enum PlayerState {
	Preparing, Playing, Paused, Stopped
}
