/*
 * Player kinds named by the "player_type" setting; STREAM is its default.
 */
package seven.smoothjazz.music.sh;

public enum PlayerType {
	STREAM
}
