package seven.smoothjazz.music.sh;

/**
 * What a track-info task read about one track. Any field may be null when the source does not
 * give it.
 */
public class TrackInfo {
	/*package*/ String title;
	/*package*/ String album;
	/*package*/ String artist;
	/*package*/ String year;
	/*package*/ String shoutcast;
	/*package*/ String description;
}
