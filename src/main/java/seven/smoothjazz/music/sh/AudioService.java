package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.IOException;

/**
 * Plays the playlist that it is given with MediaPlayer, one track at a time, and broadcasts its
 * state, position, track and errors to the activity. Assets open from the playlist's folder; any
 * other URI is handed to the player as it is.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "seven.smoothjazz.music.sh.audio.action.";
	private static final String BROADCAST = "seven.smoothjazz.music.sh.broadcast.";
	private static final String EXTRA = "seven.smoothjazz.music.sh.extra.";

	private MediaPlayer player;
	private Playlist playlist;
	/** The track loaded in the player, null when stopped. */
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private int playerType;
	/** Where the next prepared track starts, in milliseconds. */
	private int startPosition;

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new AudioBinder(this);
	}

	/**
	 * PLAY plays TRACK_INDEX of the playlist, resuming instead when that track is the paused one;
	 * PREVIOUS and NEXT follow the playlist's order.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
			if (playlist != null && !playlist.isValidIndex(index))
				index = 0;
			if (state == PlayerState.Paused && playlist != null
					&& AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
				player.start();
				setState(PlayerState.Playing);
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.moveToPrevious())
				changeTrack();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.moveToNext(TrackChangeReason.MANUAL))
				changeTrack();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(TrackChangeReason.TRACK_ENDED))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	/*package*/ String getPlayAction() {
		return ACTION + "PLAY";
	}

	/*package*/ String getPauseAction() {
		return ACTION + "PAUSE";
	}

	/*package*/ String getStopAction() {
		return ACTION + "STOP";
	}

	/*package*/ String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	/*package*/ String getNextAction() {
		return ACTION + "NEXT";
	}

	/*package*/ Playlist getPlaylist() {
		return playlist;
	}

	/*package*/ void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Gives the playlist it now holds the player's state and broadcasts that state again.
	 */
	/*package*/ void refreshState() {
		if (playlist != null)
			playlist.setPlayerState(state);
		broadcastState();
	}

	/*package*/ PlayerState getState() {
		return state;
	}

	/*package*/ boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	/*package*/ boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/*package*/ AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The current track's title, empty when there is none. */
	/*package*/ String getNowPlayingText() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	/** -1 until the track is prepared. */
	/*package*/ int getPosition() {
		return isLoaded() ? player.getCurrentPosition() : -1;
	}

	/** -1 until the track is prepared. */
	/*package*/ int getDuration() {
		return isLoaded() ? player.getDuration() : -1;
	}

	/*package*/ void seekTo(int position) {
		if (isLoaded()) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", position);
			send(intent);
		}
	}

	/*package*/ void setStartPosition(int position) {
		startPosition = position;
	}

	/** Settings "play_on_start" and "auto_resume" decide what the activity does on launch. */
	/*package*/ boolean shouldPlayOnStart() {
		return preferences().getBoolean("play_on_start", false);
	}

	/*package*/ boolean shouldResumeOnStart() {
		return preferences().getBoolean("auto_resume", false);
	}

	/*package*/ void setAutoResume(boolean autoResume) {
		preferences().edit().putBoolean("auto_resume", autoResume).commit();
	}

	/*package*/ void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
	}

	/*package*/ RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	/*package*/ ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private boolean isLoaded() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/** After previous or next: plays the new current track, or only reports it when stopped. */
	private void changeTrack() {
		if (currentItem != null)
			play(playlist.getCurrentIndex());
		else
			refreshState();
	}

	/**
	 * Loads the playlist's track at index and prepares it; onPrepared starts it. A track that
	 * cannot be opened is reported as an error.
	 */
	private void play(int index) {
		release();
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.getFolder() + "/" + item.getUri());
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					fd.close();
				}
			} else {
				player.setDataSource(item.getUri());
			}
		} catch (IOException e) {
			fail();
			return;
		}
		setState(PlayerState.Preparing);
		sendNowPlayingText();
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		player.prepareAsync();
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
		sendNowPlayingText();
	}

	/** Stops, then reports the track that failed, so the stop does not clear the message. */
	private void fail() {
		String title = currentItem.getTitle();
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, title));
		send(intent);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		this.state = state;
		refreshState();
	}

	private void broadcastState() {
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		send(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(intent);
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
