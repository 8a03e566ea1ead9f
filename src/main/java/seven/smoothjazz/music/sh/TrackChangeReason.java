package seven.smoothjazz.music.sh;

/**
 * Why the playlist moves on: a user's next, or the end of the track that was playing. Only a
 * track's end repeats the same track under RepeatMode.ONE_TRACK.
 */
public enum TrackChangeReason {
	MANUAL, TRACK_ENDED
}
