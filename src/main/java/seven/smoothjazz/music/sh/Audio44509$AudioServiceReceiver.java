package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the controls from audio service broadcasts. Every broadcast is ignored unless the
 * service's playlist is this activity's playlist.
 */
public class Audio44509$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio44509 activity;
	
	public Audio44509$AudioServiceReceiver(Audio44509 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (activity.isPlaylistPlaying()) {
			if ("seven.smoothjazz.music.sh.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("seven.smoothjazz.music.sh.extra.STATE");
				// A missing or unrecognised state extra makes valueOf throw.
				switch (PlayerState.valueOf(state)) {
					case Preparing:
						if (activity.audioService != null) {
							// Update the track name text
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						// Update play and pause buttons
						activity.updatePlayPauseButtons(true);
						// Stop progress timer
						activity.stopProgressTimer();
						// Reset the seek bar
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						// No current item, reset the seek bar
						activity.resetSeekBar();
						// Update buttons
						activity.updatePlayPauseButtons(false);
						// Stop progress timer
						activity.stopProgressTimer();
						// Clear the status text unless it shows the no-track message
						if (activity.statusText != null &&
								!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						// Enable and update seek bar as necessary
						activity.updateSeekBar();
						// Update play and pause buttons
						activity.updatePlayPauseButtons(true);
						// Stop progress timer
						activity.stopProgressTimer();
						break;
					// The progress timer runs only while paused; every other state stops it.
					case Paused:
						// Update buttons
						activity.updatePlayPauseButtons(false);
						// Start progress timer
						activity.startProgressTimer();
						break;
					default:
						break;
				}
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("seven.smoothjazz.music.sh.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("seven.smoothjazz.music.sh.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("seven.smoothjazz.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("seven.smoothjazz.music.sh.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. When the service is stopped and the title already
				// shows some other text, the title is cleared instead.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.audioService != null &&
							activity.audioService.getState() == PlayerState.Stopped &&
							activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track)))
					text = "";
				activity.setTrackTitle(text);
			} else if ("seven.smoothjazz.music.sh.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("seven.smoothjazz.music.sh.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("seven.smoothjazz.music.sh.extra.ERROR_MESSAGE");
				if (text != null)
					activity.setTrackTitle(text);
			}
		}
	}
}
