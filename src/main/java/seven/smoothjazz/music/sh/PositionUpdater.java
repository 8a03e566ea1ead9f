package seven.smoothjazz.music.sh;

import android.widget.SeekBar;

/**
 * Moves the seek bar and the current time to the service's position each second while the
 * service plays the activity's playlist. Running again drops any other pending run, so one
 * chain of updates is left however often it is posted.
 */
public class PositionUpdater implements Runnable {
	private final Audio44509 activity;

	public PositionUpdater(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		SeekBar seekBar = activity.seekBar;
		AudioService service = activity.audioService;
		if (seekBar != null && service != null && service.isPlaying() && activity.isPlaylistPlaying()) {
			int position = service.getPosition();
			seekBar.setProgress(position);
			activity.setCurrentTime(TimeFormatter.format(position));
			seekBar.removeCallbacks(this);
			seekBar.postDelayed(this, 1000);
		}
	}
}
