package seven.smoothjazz.music.sh;

/**
 * The callback that the tag-reading tasks (AssetLoadTask, StreamLoadTask) take; it handles their
 * result as TrackInfoCallback does.
 */
public class TrackInfoAssetCallback extends TrackInfoCallback {
	public TrackInfoAssetCallback(Audio44509 activity, AudioItem item) {
		super(activity, item);
	}
}
