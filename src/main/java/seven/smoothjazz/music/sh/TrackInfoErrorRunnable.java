package seven.smoothjazz.music.sh;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog and tells the user that the track's info could not be read.
 */
public class TrackInfoErrorRunnable implements Runnable {
	private final Audio44509 activity;
	private final AudioItem item;

	public TrackInfoErrorRunnable(Audio44509 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run() {
		TrackInfoCallback.closeProgress(activity);
		Toast.makeText(activity, activity.getString(R.string.unable_to_get_track_info, item.getTitle()),
				Toast.LENGTH_LONG).show();
	}
}
