package seven.smoothjazz.music.sh;

import android.content.DialogInterface;

/**
 * The progress dialog cancelled: stops the running track-info task, so no info dialog follows.
 */
public class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
	private final Audio44509 activity;

	public TrackInfoProgressCancelListener(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.activeTask != null) {
			activity.activeTask.cancel(true);
			activity.activeTask = null;
		}
		activity.trackInfoItem = null;
	}
}
