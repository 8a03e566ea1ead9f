package seven.smoothjazz.music.sh;

import android.view.View;
import android.widget.TextView;

/**
 * Blinks the activity's current time on each tick of the progress timer, which runs while
 * playback is paused.
 */
public class ProgressListener {
	private final Audio44509 activity;

	public ProgressListener(Audio44509 activity) {
		this.activity = activity;
	}

	/*package*/ void onTick() {
		TextView view = activity.currentTimeView;
		if (view != null)
			view.setVisibility(view.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
	}
}
