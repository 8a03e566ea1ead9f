/*
 * Whether Playlist follows its shuffled order or the listed track order.
 */
package seven.smoothjazz.music.sh;

public enum ShuffleMode {
	SHUFFLE, SEQUENTIAL
}
