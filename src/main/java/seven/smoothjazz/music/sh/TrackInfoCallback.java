package seven.smoothjazz.music.sh;

import android.text.TextUtils;

/**
 * Takes a track-info task's result for one track: fills the activity's track-info fields (the
 * track's own title and description where the result has none), closes the progress dialog and
 * shows the info dialog. A failed read closes the progress dialog and says so.
 */
public class TrackInfoCallback {
	private final Audio44509 activity;
	private final AudioItem item;

	public TrackInfoCallback(Audio44509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/*package*/ void onResult(TrackInfo info) {
		activity.activeTask = null;
		activity.trackInfoItem = null;
		if (info == null) {
			new TrackInfoErrorRunnable(activity, item).run();
			return;
		}
		activity.trackInfoTitle = TextUtils.isEmpty(info.title) ? item.getTitle() : info.title;
		activity.trackInfoAlbum = info.album;
		activity.trackInfoArtist = info.artist;
		activity.trackInfoYear = info.year;
		activity.trackInfoShoutcast = info.shoutcast;
		activity.trackInfoDescription = TextUtils.isEmpty(info.description) ? item.getDescription() : info.description;
		closeProgress(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio44509.DIALOG_TRACK_INFO);
	}

	/*package*/ static void closeProgress(Audio44509 activity) {
		try {
			activity.dismissDialog(Audio44509.DIALOG_TRACK_INFO_PROGRESS);
		} catch (IllegalArgumentException e) {
			// The progress dialog was not shown
		}
	}
}
