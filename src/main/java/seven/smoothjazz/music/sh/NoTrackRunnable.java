package seven.smoothjazz.music.sh;

import android.widget.Toast;

/**
 * Closes the track-info progress dialog when no track was chosen, and tells the user.
 */
public class NoTrackRunnable implements Runnable {
	private final Audio44509 activity;

	public NoTrackRunnable(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		TrackInfoCallback.closeProgress(activity);
		Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
}
