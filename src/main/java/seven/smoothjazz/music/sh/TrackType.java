package seven.smoothjazz.music.sh;

/**
 * The kind of a playlist track, named by the Audio44509_track_types array.
 */
public enum TrackType {
	AUDIO_FILE, LIVE_STREAM;

	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}
}
