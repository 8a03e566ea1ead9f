package seven.smoothjazz.music.sh;

import android.widget.SeekBar;

/**
 * Shows the time under the seek bar as it moves and seeks the service to it: at once for a tap
 * or a key, and when the drag ends for a drag.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
	private final Audio44509 activity;
	private boolean tracking;

	public SeekBarListener(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			activity.setCurrentTime(TimeFormatter.format(progress));
			if (!tracking)
				seek(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		tracking = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		tracking = false;
		seek(seekBar.getProgress());
	}

	private void seek(int position) {
		AudioService service = activity.audioService;
		if (service != null && activity.isPlaylistPlaying())
			service.seekTo(position);
	}
}
