/*
 * Sources that PlaylistBuilder.setSource accepts but does not keep.
 */
package seven.smoothjazz.music.sh;

public enum PlaylistSource {
	AUTOMATIC
}
