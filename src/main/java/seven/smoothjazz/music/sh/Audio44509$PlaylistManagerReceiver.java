package seven.smoothjazz.music.sh;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists that the manager service loaded or expanded. It is registered only between
 * onStart and onStop.
 */
public class Audio44509$PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio44509 activity;
	public Audio44509$PlaylistManagerReceiver(Audio44509 activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Check which broadcast this is
		if ("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Flag indicates whether to set the newly loaded playlist on the service
			boolean audioServicePlaying = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Save playlist copy so shuffle and repeat settings can be preserved
			RepeatMode repeatMode = activity.getRepeatMode();
			// Both modes are read before the playlist is swapped, so the new playlist keeps the
			// persisted settings. The service flag above is also computed against the old
			// playlist, before the swap.
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// Apply playlist loaded from cache (data file)
			Playlist loadedPlaylist = Audio44509_PlaylistManager.getPlaylist();
			// A null playlist from the manager changes nothing.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				// Copy modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// Update the service playlist in case it is currently playing
				activity.updateServicePlaylist(activity.playlist);
				// Refresh the list adapter to update the view
				activity.refreshListAdapter(activity.getListView());
				// Restore shuffle and repeat state
				activity.updateModeIndicators();
				// Update cache (data file)
				activity.savePlaylistState();
				// Set the loaded playlist on the service if appropriate
				if (audioServicePlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshState();
				}
				activity.updateSeekBar();
				// Start the progress timer if playback is paused
				if (activity.audioService != null && activity.isPlaylistPlaying()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.startProgressTimer();
				}
			}
		} else if ("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Try to expand playlist instead
			activity.expandPlaylist();
		} else if ("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Flag indicates whether to set the newly loaded playlist on the service
			boolean audioServicePlaying = activity.audioService != null &&
				(activity.audioService.getPlaylist() == null
						|| activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
			// Save playlist copy so shuffle and repeat settings can be preserved
			RepeatMode repeatMode = activity.getRepeatMode();
			ShuffleMode shuffleMode = activity.getShuffleMode();
			// Apply the expanded playlist
			Playlist loadedPlaylist = Audio44509_PlaylistManager.getPlaylist();
			// Same sequence as the loaded case, except that the playlist is not saved again here.
			// The progress indicator is hidden afterwards in either case.
			if (loadedPlaylist != null) {
				activity.playlist = loadedPlaylist;
				// Copy modes
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(shuffleMode);
				// Update the service playlist in case it is currently playing
				activity.updateServicePlaylist(activity.playlist);
				// Refresh the list adapter to update the view
				activity.refreshListAdapter(activity.getListView());
				// Restore shuffle and repeat state
				activity.updateModeIndicators();
				// Set the loaded playlist on the service if appropriate
				if (audioServicePlaying) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshState();
				}
			}
			// Reset refresh progress indicator if still active
			activity.hideRefreshProgress();
		} else if ("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing to do once the playlist is saved
		} else if ("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.STATUS");
			if (status != null) {
				// An unrecognised status makes valueOf throw. Only ERROR_EXPANDING is acted on.
				ExpandStatus expandStatus = ExpandStatus.valueOf(status);
				switch (expandStatus) {
				case ERROR_EXPANDING:
					// Reset refresh progress indicator if still active
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
