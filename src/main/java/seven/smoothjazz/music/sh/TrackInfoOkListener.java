package seven.smoothjazz.music.sh;

import android.content.DialogInterface;

/**
 * OK on the track-info dialog: the dialog closes, so it is no longer shown after recreation and
 * the next one starts at the top.
 */
public class TrackInfoOkListener implements DialogInterface.OnClickListener {
	private final Audio44509 activity;

	public TrackInfoOkListener(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
		activity.trackInfoScrollY = 0;
	}
}
