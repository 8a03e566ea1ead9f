package seven.smoothjazz.music.sh;

import android.widget.ScrollView;

/**
 * Scrolls the track-info view back to the activity's saved trackInfoScrollY once it is laid out.
 */
public class ScrollRunnable implements Runnable {
	private final Audio44509 activity;
	private final ScrollView scrollView;

	public ScrollRunnable(Audio44509 activity, ScrollView scrollView) {
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
