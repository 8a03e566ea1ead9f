package seven.smoothjazz.music.sh;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Gives the bound AudioService to the activity and brings its playlist, list and controls up to
 * date; drops the service again on disconnection.
 */
public class AudioServiceConnection implements ServiceConnection {
	private final Audio44509 activity;

	public AudioServiceConnection(Audio44509 activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		AudioService service = ((AudioBinder)binder).getService();
		activity.audioService = service;
		activity.serviceBound = true;
		activity.updateServicePlaylist(activity.playlist);
		activity.refreshListAdapter(activity.getListView());
		activity.updateSeekBar();
		activity.updatePlayPauseButtons(service.isPlaying());
		if (service.hasCurrentTrack())
			activity.setTrackTitle(service.getNowPlayingText());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		activity.audioService = null;
		activity.serviceBound = false;
	}
}
