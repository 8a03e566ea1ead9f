package seven.smoothjazz.music.sh;

import android.content.DialogInterface;

/**
 * The track-info dialog cancelled (back): as OK, it is no longer shown and the next one starts at
 * the top.
 */
public class TrackInfoCancelListener implements DialogInterface.OnCancelListener {
	private final Audio44509 activity;

	public TrackInfoCancelListener(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
		activity.trackInfoScrollY = 0;
	}
}
