/*
 * Drives a playlist screen for one bundled audio playlist: it builds or loads the playlist, shows
 * it in a list, and passes play, pause, seek, shuffle, repeat, cache and ringtone requests to
 * background services through intents or a bound AudioService. onStart binds AudioService and
 * registers three broadcast receivers, and onStop unbinds and unregisters them, so service updates
 * reach the screen only between those calls, as broadcasts handled by the receiver classes.
 * Loading and expanding the playlist run in a separate manager service; the playlist travels
 * through that manager's static getter and setter, and results come back as PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED. Shuffle and repeat modes are stored in shared
 * preferences and copied onto both the activity's playlist and the service's playlist. The track
 * title, the track info dialog fields and the refresh flags are written in onSaveInstanceState and
 * read back in onCreate.
 */
package seven.smoothjazz.music.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio44509 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog id for the about box built in onCreateDialog; the two package ids below select the
	 * track info dialog and the progress dialog shown while track info loads.
	 */
	private static final int ACTIVITY_ABOUT_DIALOG = 0;
	/*package*/ static final int DIALOG_TRACK_INFO = 2;
	/*package*/ static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean isFirstLaunch = true;
	
	// Audio service
	/*package*/ AudioService audioService;
	
	/*package*/ AudioCacheService cacheService;
	
	/*package*/ int defaultPlayerType = -1;
	
	/**
	 * Overwritten in onStart with the player type read from the podcast preferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	
	/*package*/ boolean retaining;
	
	/**
	 * Refresh action item, kept by onCreateOptionsMenu only when refreshNeeded is true;
	 * progressPending records a spinner request made before the item existed so that
	 * onCreateOptionsMenu can apply it later.
	 */
	private MenuItem refreshItem;
	private boolean progressPending;
	private boolean refreshNeeded;
	/*package*/ Playlist playlist;
	/*package*/ AudioCache audioCache;
	/**
	 * List scroll state taken in onRestoreInstanceState, applied once in onResume and then
	 * cleared.
	 */
	private Parcelable listState;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	
	/*package*/ String statusText;
	/*package*/ TextView currentTimeView;
	/*package*/ SeekBar seekBar;
	/**
	 * Views are looked up lazily by the setters that use them; onStop clears trackTitleView and
	 * seekBar so that they are looked up again after a restart.
	 */
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/*package*/ int trackInfoScrollY;
	/*package*/ boolean trackInfoRequested = false;
	/**
	 * True when the playlist goes through the manager service (load, expand, save) instead of
	 * being built directly in onCreate; it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/*package*/ AudioItem trackInfoItem;
	/*package*/ boolean showingTrackInfo;
	/**
	 * Track info dialog content, inflated in onCreateDialog, filled in onPrepareDialog and read
	 * for its scroll position in onSaveInstanceState.
	 */
	private View trackInfoView;
	/*package*/ LoadTask activeTask;
	/*package*/ String trackInfoTitle;
	/*package*/ String trackInfoAlbum;
	/*package*/ String trackInfoArtist;
	/*package*/ String trackInfoYear;
	/*package*/ String trackInfoShoutcast;
	/*package*/ String trackInfoDescription;
	private Toast toast = null;
	
	/*package*/ boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time; onStop unbinds
	 * whenever this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private PlaylistLoadTask loadTask;
	/*package*/ boolean pendingSelection;
	
	// Service broadcast receivers
	private Audio44509$AudioServiceReceiver audioReceiver;
	private Audio44509$SetRingtoneReceiver ringtoneReceiver;
	/*package*/ ProgressTimer progressTimer = new ProgressTimer(new ProgressListener(this));
	/*package*/ Runnable positionUpdater = new PositionUpdater(this);	// Updates seek bar position during playback
	/**
	 * These flags gate both the context menu entries and their handlers; with these initial values
	 * share is the only one of the four actions that is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu between wiring the share action provider and removing the
	 * share item.
	 */
	private boolean showShareAction = true;
	/**
	 * Static, so the up-navigation decision is made once per process and reused by every later
	 * instance of this activity.
	 */
	private static ActionBarState actionBarState = new ActionBarState();
	// Receives playlist manager broadcasts
	private Audio44509$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Added to list row positions to turn them into playlist indexes, in clicks and in context
	 * menus.
	 */
	private int listOffset;
	/**
	 * Posts the track info error and no-track runnables from onPrepareDialog so that they run
	 * after the dialog callback returns.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new CacheServiceConnection(this);
	
	/**
	 * Builds the share text for one track: the title, then any non-empty album, genre and year
	 * joined by commas in brackets, then the URI for shoutcast items; with no title it uses the
	 * URI instead. For title "Song", no album, genre "Jazz" and no year this gives "Song (Jazz)"
	 * before it is put into the listening_to string. A null track, or one with neither a title nor
	 * a URI, still gives listening_to with an empty argument.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlayingText = "";
		if (track != null) {
			nowPlayingText = track.getTitle();
			if (nowPlayingText != null && nowPlayingText.length() > 0) { // Is the name of the item being played?
				// Show album, genre etc. with track title?
				String album = track.getAlbum();
				String genre = track.getGenre();
				String year = track.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasGenre = genre != null && genre.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The bracket is opened only when at least one of the three parts is present, so
				// an empty "()" is never appended.
				if (hasAlbum || hasGenre || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if (hasAlbum) {
						nowPlayingText = nowPlayingText + album;
						if (hasGenre)
							nowPlayingText = nowPlayingText + ", " + genre;
						if (hasYear)
							nowPlayingText = nowPlayingText + ", " + year;
					} else {
						if (hasGenre) {
							nowPlayingText = nowPlayingText + genre;
							if (hasYear)
								nowPlayingText = nowPlayingText + ", " + year;
						} else if (hasYear) {
							nowPlayingText = nowPlayingText + year;
						}
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// Show shoutcast text?
				if (track.isShoutcast())
					nowPlayingText = nowPlayingText + (nowPlayingText.length() > 0 ? " " : "") + track.getUri();
			} else { // No name to display
				// With no title the URI is shown, or an empty string when the URI is missing too.
				nowPlayingText = track.getUri();
				if (nowPlayingText == null || nowPlayingText.length() <= 0) {
					nowPlayingText = "";	// Give up
				} else {
					nowPlayingText = track.getUri();
				}
			}
		}
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}
	
	/**
	 * Checks each condition in turn and shows a long toast for the first one that fails: external
	 * storage must be mounted, a playlist must exist, the position must be valid and the track
	 * must not be a live stream. The copying and registering itself happens in SetRingtoneService,
	 * started at the end.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		// We cannot write to external storage, report error
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			String message = getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else { // We can write to external storage, proceed
			// Get the track
			final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
			if (item != null) {
				// We cannot set live streams as ringtones...
				if (item.getTrackType().isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream,
							ringtoneTypeName(ringtoneType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else { // This does not appear to be a live stream, proceed
					// It's a special case; we can't set ringtone on WIFI-only device...
					TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// A missing telephony service counts as having a phone; only a device that
					// reports PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE, so
					// notification and alarm sounds still go ahead on it.
					boolean hasTelephone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
					if (!hasTelephone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else { // Launch the service to perform the rest in the background
						// The item, its playlist folder and the ringtone type are passed to the
						// service as extras.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("seven.smoothjazz.music.sh.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("seven.smoothjazz.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("seven.smoothjazz.music.sh.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}			
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Asks the playlist manager service to read the saved playlist file, passing maxAge as the age
	 * limit in milliseconds; onCreate passes one day, or 0 while track info is shown or being
	 * restored, and onRestart passes one day. The answer comes back as PLAYLIST_LOADED, which
	 * installs the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.action.LOAD",
				null, this, Audio44509_PlaylistManager.class);
		intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.FILENAME", "Audio44509_playlist.json");
		intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/*package*/ final void savePlaylistState() {
		// The playlist is handed over through the manager's static setter before startService, so
		// it is in place when the service handles SAVE. Called from the PLAYLIST_LOADED handler
		// and from onStop.
		Intent intent = new Intent("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.action.SAVE",
				null, this, Audio44509_PlaylistManager.class);
		intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.FILENAME", "Audio44509_playlist.json");
		Audio44509_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	/*package*/ void refreshListAdapter(ListView listView) {
		// Points the list at the current playlist, creating the adapter on first use, then
		// restores the scroll position that savePlaylistPosition wrote under listIndex and
		// listTop, 0 and 0 when nothing is stored.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Restore previous position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(position, top);
			}
			// On a fresh launch pendingSelection is true; the first call that has both a playlist
			// and a bound service starts track 0 if the service wants to play on start, or wants
			// to resume and is not already playing this playlist, and clears the flag either way.
			// While either is still null the flag stays set for a later call.
			if (pendingSelection && playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.shouldPlayOnStart() || (audioService.shouldResumeOnStart() && !isPlaying)) {
					playTrackAt(0);
				}
				pendingSelection = false;
			}
		}
	}
	
	/*package*/ boolean isTrackCached(String uri) {
		// True only when the cache service is bound, the URI is non-empty and a file exists at the
		// path the cache service gives for that URI.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}
	
	// Hands the loaded playlist to the service, keeping its current track where possible
	/*package*/ void updateServicePlaylist(Playlist loadedPlaylist) {
		// Does nothing unless the service and the loaded playlist both exist. When the service
		// holds a playlist that is a different object from this activity's playlist but the same
		// playlist as the loaded one, the loaded copy takes over the service's current track; when
		// the service holds a different playlist, the method returns without replacing it.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Preserve current track
				if (!servicePlaylist.isSameObject(playlist)) {
					// Only tweak the service play queue if it is the loaded playlist
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index is trusted only if the item at it is the track the
					// service is actually on; otherwise that track is searched for in the loaded
					// playlist, first as an item and then by URI. Example: the service reports
					// index 3 but its current track sits at index 5 of the loaded list, so 5 is
					// set; an index the loaded playlist does not accept as valid is not applied.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.isSameTrack(
							servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentTrack = loadedPlaylist.indexOf(track);
							if (currentTrack == -1)
								currentTrack = loadedPlaylist.indexOf(track.getUri());
						} else {
							currentTrack = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The copy handed to the service below also carries the service's current player
				// state.
				loadedPlaylist.setPlayerState(audioService.getState());
			}
			// Replace service playlist with loaded playlist
			audioService.setPlaylist(loadedPlaylist);
			audioService.refreshState();
		}
	}
	
	/**
	 * The row position plus listOffset gives the playlist index; a negative result is ignored.
	 */
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		// Play selected track
		int index = position + listOffset;
		if (index >= 0)
			playTrackAt(index);
		super.onListItemClick(listView, view, position, id);
	}
	
	/**
	 * Reuses one short toast, so a new tip replaces the text of the one on screen instead of
	 * queueing another; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
        	switch (mode) {
        	case SHUFFLE:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        		break;
        	case SEQUENTIAL:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        		break;
        	}
        }
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, reshuffling when
	 * turning shuffle on, then updates the indicator, stores the mode under PLAYLIST_MODE where
	 * getShuffleMode reads it, and shows the tip when one is given.
	 */
	private void setShuffleMode(ShuffleMode mode, String tip) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
			if (mode == ShuffleMode.SHUFFLE) {
				// If the service playlist already shares its order with the activity playlist just
				// shuffled, it is not shuffled again; otherwise, or when there is no activity
				// playlist, it gets its own shuffle.
				boolean shuffleServicePlaylist = true;
				if (playlist != null)
					shuffleServicePlaylist = !servicePlaylist.sharesOrderWith(playlist);
				if (shuffleServicePlaylist)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences("seven.smoothjazz.music.sh.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}
	
	/**
	 * Any mode other than the three listed shows the repeat-off icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
        	switch (repeatMode) {
        	case ALL_TRACKS:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        		break;
        	case ONE_TRACK:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        		break;
        	case OFF:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        		break;
        	default:
        		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        		break;
        	}
        }
	}
	
	/*package*/ void updateModeIndicators() {
		// Both icons follow getShuffleMode and getRepeatMode, which prefer the stored settings
		// over the playlist's own fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Unlike shuffle, repeat is set on the service itself rather than on its playlist; the mode is
	 * then stored under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String tip) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.setRepeatMode(repeatMode);
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences("seven.smoothjazz.music.sh.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (tip != null && tip.length() > 0)
			showToast(tip);
	}
	
	/*package*/ void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is reported and the service holds this
		// activity's playlist; in every other case the play button shows, so once both buttons are
		// found exactly one of them is visible.
		boolean affect = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (affect) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (affect) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/*package*/ final void updateSeekBar() {
		// Looked up again on each call because onStop clears seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar can be used only while the service holds this playlist; otherwise it is just
			// disabled.
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				// Update seekbar status
				if (audioService.hasCurrentTrack()) {
					// The duration becomes the bar's maximum, so progress set from the service's
					// position is on the same scale.
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when trackTitleView is null,
					// which playTrackAt and onStop bring about.
					if (trackTitleView == null) {
						String displayName = audioService.getNowPlayingText();
						setTrackTitle(displayName);
					}
					int seekPos = audioService.getPosition();
					// A position of -1 from the service shows as progress 0 and "0:00"; a duration
					// of -1 below also shows "0:00".
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");
					// Start seek bar updates
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, and the buttons then follow the
				// service's own playing flag.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				// Update play and pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/*package*/ void resetSeekBar() {
		// Used for the Stopped state: the bar goes to 0 and the current time to "0:00" without
		// changing its maximum or enabled state.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
	
	/*package*/ void stopProgressTimer() {
		// Removes any pending tick, marks the timer idle and leaves the current time view visible;
		// nothing happens while currentTimeView is still null.
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.handler.removeCallbacks(progressTimer.tickRunnable);
			progressTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/*package*/ void startProgressTimer() {
		if (progressTimer != null) {
			// The running flag keeps repeated Paused broadcasts from posting more than one pending
			// tick.
			if (!progressTimer.running) {
				progressTimer.handler.postDelayed(progressTimer.tickRunnable, progressTimer.intervalMillis);
				progressTimer.running = true;
			}
		}
	}
	
	/**
	 * Moves the playlist to index, gives the playlist to the service with auto-resume off, and
	 * sends the service's play action with TRACK_INDEX. If the adapter has no item there or
	 * audioService is null, only the playlist's index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = (AudioItem)getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.refreshState();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("seven.smoothjazz.music.sh.extra.TRACK_INDEX", index);
			startService(intent);
			// Reset to force refresh
			trackTitleView = null;	
			// When not yet bound, the same play intent is used to bind; when bound, the seek bar
			// is brought up to date at once.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/*package*/ final void setTrackTitle(String title) {
		// statusText keeps the last title so the service receiver can compare it with the no_track
		// text and onSaveInstanceState can store it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/*package*/ void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/*package*/ final void expandPlaylist() {
		
		// Send expand message to playlist manager
		Intent intent = new Intent("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio44509_PlaylistManager.class);
		
		// The playlist is built from the bundled path with the current shuffle and repeat modes
		// and handed to the manager through its static setter before the EXPAND request, which
		// carries the resource array ids for track files, titles, descriptions and types and asks
		// for the result to be saved afterwards. The refresh spinner stays up until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches the manager receiver.
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder = builder.setPath("Audio44509/playlist_373741_271569_44509");
		builder = builder.setSource(PlaylistSource.AUTOMATIC);
		builder = builder.setShuffleMode(getShuffleMode());
		builder = builder.setRepeatMode(getRepeatMode());
		builder = builder.setOwnerClass(getClass().getName());
		Playlist preparedPlaylist = builder.build();
		if (preparedPlaylist != null) {
			
			Audio44509_PlaylistManager.setPlaylist(preparedPlaylist);
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44509_track_files);
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44509_track_titles);
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44509_track_descriptions);
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44509_track_types);
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.FILENAME", "Audio44509_playlist.json");
			intent.putExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());	// Display previous playlist
		}
	}
	
	/*package*/ final RepeatMode getRepeatMode() {
		// The stored REPEAT_MODE wins, with OFF when the key is absent; the playlist, then the
		// service, then OFF are consulted only when no preferences object is returned.
		RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("seven.smoothjazz.music.sh.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = RepeatMode.valueOf(preferences.getString(
					"REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		return repeatMode;
	}
	
	/*package*/ final ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the
		// default.
		ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("seven.smoothjazz.music.sh.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = ShuffleMode.valueOf(preferences.getString(
					"PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.getShuffleMode();
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset from the top, which refreshListAdapter
	 * passes to setSelectionFromTop, plus the playlist's player state and current index. Example:
	 * if row 12 is the first visible row and sits 30 pixels above the top, listIndex is 12 and
	 * listTop is -30.
	 */
	private void savePlaylistPosition() {
		// Save position in playlist
		int index = getListView().getFirstVisiblePosition();
		View itemView = getListView().getChildAt(0);
		int top = itemView == null ? 0 : itemView.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/*package*/ final boolean isPlaylistPlaying() {
		// Means this activity's playlist is the one loaded in the service, not that sound is
		// playing; AudioServiceReceiver ignores all broadcasts while it is false.
		if (audioService != null && playlist != null)
			return playlist.isSamePlaylist(audioService.getPlaylist());
		else
			return false;
	}
	
	/**
	 * Prefers the track the service has loaded, skipping the no_track placeholder and appending
	 * the URI of shoutcast items; otherwise it formats the playlist's current item with
	 * buildNowPlayingText. An empty result falls back to the label for defaultPlayerType.
	 */
	private Intent createShareIntent() {
		// Use the service's track if one is loaded, else the playlist's current track
		String nowPlayingText = "";
		boolean playing = audioService != null && audioService.hasCurrentTrack();
		if (playing) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
				!trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem track = audioService.getCurrentItem();
			if (track != null && track.isShoutcast()) {
				nowPlayingText = nowPlayingText + (nowPlayingText.length() > 0 ? " " : "") + track.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to,
					ActionBarHelper.getLabel(this, defaultPlayerType));
		}
		// Create send intent
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return intent;
	}
	
	/**
	 * Before onCreateOptionsMenu has set refreshItem, the request is only recorded in
	 * progressPending; that method calls here again once the item exists, and the flag also
	 * survives recreation through the saved state.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			// Set action view to indeterminate progress item
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/*package*/ final void hideRefreshProgress() {
		// Also drops a pending request, so a spinner asked for before the menu existed is not
		// shown later.
		if (refreshItem != null)
			refreshItem.setActionView(null);
		progressPending = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onActivityBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * Play hands the activity's playlist to the service and starts at its current index, or 0 with
	 * no playlist; pause and stop only send their actions. Previous and next go through the
	 * service when it holds this playlist, and otherwise just move the playlist's own cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshState();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("seven.smoothjazz.music.sh.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("seven.smoothjazz.music.sh.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.moveToNext(TrackChangeReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle based on the stored mode.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
					setShuffleMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
				else
					setShuffleMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
			} else if (id == R.id.indicator_repeat_box) {
				// Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the list row given when the menu was built, so listOffset is added to get the
	 * playlist index, and the group id picks the action. Groups 1 to 4 and 6 match the entries
	 * added in onCreateContextMenu; the others act on caching and playback for that index. An
	 * unlisted group or an item id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1) {
			int position = listOffset + itemId;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed)
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (notificationAllowed)
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (alarmAllowed)
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			case 4:
				// Shares the long-pressed row's track, not the one playing.
				if (shareAllowed) {
					Intent intent;
					if (playlist != null) {
						AudioItem track = playlist.getItem(position);
						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0)
								text = getString(R.string.listening_to,
										ActionBarHelper.getLabel(this, defaultPlayerType));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						// onPrepareDialog for the progress dialog reads trackInfoItem to start
						// loading.
						trackInfoItem = track;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Only cacheable, non-live tracks are downloaded, through the bound cache service when
			// there is one and through a DOWNLOAD intent otherwise; this group asks for playback
			// after the download and group 12 does not.
			case 11:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(track.getUri(), false, true);
							break;
						}
						Intent intent = new Intent("seven.smoothjazz.music.sh.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", track.getUri());
						intent.putExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null && track.isCacheable() && !track.getTrackType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(track.getUri(), false, false);
							break;
						}
						Intent intent = new Intent("seven.smoothjazz.music.sh.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", track.getUri());
						intent.putExtra("seven.smoothjazz.music.sh.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null)
						cacheService.cancelDownload(track.getUri());
				}
				break;
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			// Pause here and stop in group 17 apply only when the row is the current track of the
			// playlist the service holds.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refreshState();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.refreshState();
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the saved playback position to 0: for the current track the service's start
			// position is reset too, and the cache service's stored progress is cleared whenever
			// it is bound. The list is redrawn only when something was reset.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.refreshState();
						audioService.setAutoResume(false);
						audioService.setStartPosition(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUriAt(position), 0);
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUriAt(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy through the bound cache service, or through a DELETE intent
			// when it is not bound.
			case 19:
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteItem(track.getUri());
							break;
						}
						Intent intent = new Intent("seven.smoothjazz.music.sh.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("seven.smoothjazz.music.sh.extra.FROM_URI", track.getUri());
						startService(intent);
					}
				}
				break;
			default:
				// Returned directly, so unknown groups do not set the handled flag below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)controls.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						// Expand short "#rgb" and "#argb" colours to their long form
						String color = "#ffdd00";
						if (color.charAt(0) == '#') {
							// Doubling each digit turns a four- or five-character value such as
							// "#fd0" into "#ffdd00"; this seven-character value is left as it is,
							// and a value Color.parseColor rejects keeps the default text colour.
							switch (color.length()) {
							case 4:
							case 5:
								String expanded = "#";
								for (int i = 1; i < color.length(); i++) {
									char digit = color.charAt(i);
									expanded = expanded + digit + digit;
								}
								color = expanded;
								break;
							default:
								break;
							}
						}
						titleView.setTextColor(Color.parseColor(color));
					} catch (IllegalArgumentException e) {
						// Keep the default text colour
					}
				}
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		// Every control button and both mode boxes route their taps to onClick.
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
			shuffleBox.setOnClickListener(this);
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
			repeatBox.setOnClickListener(this);
		// Worked out once per instance, and used for share text fallbacks.
		if (defaultPlayerType == -1)
			defaultPlayerType = ActionBarHelper.getDefaultPlayerType(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarState state = actionBarState;
			// The first instance decides whether home acts as up; later instances reuse that
			// answer from the static state.
			if (!state.initialized) {
				state.useHomeAsUp = ActionBarHelper.getUpClass(this) != null;
				state.initialized = true;
			}
			ActionBarHelper.setHomeAsUp(actionBar, state.useHomeAsUp);
		}
		ListView listView = getListView();
		registerForContextMenu(listView);
		// Load a down-sampled background image
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			Resources resources = getResources();
			// Two-pass decode: the first pass reads only the image size, BitmapUtils picks a
			// sample size for a 1024 by 1024 target, and the second pass decodes at that reduced
			// size to limit memory.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(resources, R.drawable.audio44509_background_image, options);
			options.inSampleSize = BitmapUtils.calculateInSampleSize(options, 1024, 1024);
			options.inJustDecodeBounds = false;
			Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.audio44509_background_image, options);
			if (bitmap != null)
				backgroundImage.setImageBitmap(bitmap);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
			frosting.setBackgroundColor(0x7f333333);
		boolean restoringTrackInfo;
		// Restores the track info state, the status text and the refresh flags stored by
		// onSaveInstanceState under the same keys; restoringTrackInfo is true when a track info
		// lookup or dialog was active.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		// Only a fresh launch may auto-start playback in refreshListAdapter.
		pendingSelection = savedInstanceState == null;
		// When the manager service is idle, an expandable playlist is read from the saved file
		// with a one-day limit, or 0 when track info is involved, and a plain one is built and
		// shown at once. When the manager is busy no new request is sent; on a fresh launch the
		// expandable flag is recomputed, and the spinner shows if an expand is in progress.
		if (!Audio44509_PlaylistManager.isRunning(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				playlist = new PlaylistBuilder(this).setPath("Audio44509/playlist_373741_271569_44509")
						.setActivity(this).setSource(PlaylistSource.AUTOMATIC).setShuffleMode(getShuffleMode())
						.setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
				refreshListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
			if (Audio44509_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.onActivityCreated(this);
		ActivityTracker.trackLaunch();
	}

	/**
	 * Builds the long-press menu only for rows that map to a valid playlist index; each entry's
	 * item id is the raw row position, and onContextItemSelected adds listOffset back. The track
	 * info entry in group 6 appears only when the item exists.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed)
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Each dialog is created once per id through showDialog and then refreshed in onPrepareDialog
	 * before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case ACTIVITY_ABOUT_DIALOG:
			String title = getString(R.string.about_dialog_title, getString(R.string.app_name));
			// Create appropriate theme wrapper
			final int dialogStyle = R.style.AboutDialog;
			// The about layout is inflated with the dialog theme so its views take that style.
			ContextThemeWrapper themeWrapper = new ContextThemeWrapper(this, dialogStyle);
			// Inflate layout
			View layout = View.inflate(themeWrapper, R.layout.about_dialog, null);
			// Update text
			TextView versionText = (TextView)layout.findViewById(R.id.app_version);
			if (versionText != null) {
				versionText.setText(Html.fromHtml(getString(R.string.about_dialog_app_version,
						VersionHelper.getVersionName(this))));
			}
			TextView developerText = (TextView)layout.findViewById(R.id.app_developer);
			if (developerText != null) {
				developerText.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by,
				"<b>Example Studio</b>")));
				developerText.setVisibility(View.VISIBLE);
			}
			TextView versionInfo = (TextView)layout.findViewById(R.id.build_version);
			if (versionInfo != null) {
				versionInfo.setText(getString(R.string.about_dialog_build_version, "4.0.11/313"));
			}
			TextView copyright = (TextView)layout.findViewById(R.id.copyright);
			if (copyright != null)
				copyright.setText(getString(R.string.about_dialog_copyright, "2014"));
			// Show the separator, hide the app builder credits
			View builderInfo = layout.findViewById(R.id.about_separator);
			if (builderInfo != null)
				builderInfo.setVisibility(View.VISIBLE);
			builderInfo = layout.findViewById(R.id.about_andromo);
			if (builderInfo != null)
				builderInfo.setVisibility(View.GONE);
			builderInfo = layout.findViewById(R.id.andromo_logo);
			if (builderInfo != null)
				builderInfo.setVisibility(View.GONE);
			builderInfo = layout.findViewById(R.id.andromo_banner);
			if (builderInfo != null)
				builderInfo.setVisibility(View.GONE);
			// Hide custom text
			TextView customText = (TextView)layout.findViewById(R.id.custom_text);
			if (customText != null)
				customText.setVisibility(View.GONE);
			// Hide analytics notice
			AnalyticsTracker.isEnabled();
			View analyticsNotice = layout.findViewById(R.id.analytics_notice);
			if (analyticsNotice != null)
				analyticsNotice.setVisibility(View.GONE);
			// Build and return the dialog
			dialog = new AlertDialog.Builder(themeWrapper)
										.setTitle(title)
										.setView(layout)
										.setPositiveButton(android.R.string.ok, null)
										.setIcon(R.drawable.ic_launcher_icon)
										.create();
			break;
		case DIALOG_TRACK_INFO:
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// fields and scroll view.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
										.setTitle(R.string.track_info_dialog_title)
										.setView(trackInfoView)
										.setPositiveButton(android.R.string.ok,
													new TrackInfoOkListener(this))
										.setOnCancelListener(
													new TrackInfoCancelListener(this))
										.create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	/**
	 * The share provider gets an intent built from the current track at the time the menu is
	 * created; the refresh item is kept only when refreshNeeded is set, and a spinner requested
	 * earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
				provider.setShareHistoryFileName("share_history.xml");
				provider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
				showRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels any running track info task and drops the service, item and background bitmap
	 * references.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onActivityDestroyed(this);
		super.onDestroy();
		
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Set refs to null to avoid leaking activity
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Items handled in the first switch return true; those that leave retVal false, including the
	 * shuffle items and repeat items without a playlist, go on to the home and about handling and
	 * then to the superclass, whose answer decides the return value.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		int id = item.getItemId();
		
		switch (id) {
		case R.id.stop:
			// Stop playback
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			retVal = true;
			break;
		case R.id.refresh:
			// Save playlist state before refreshing playlist
			savePlaylistPosition();
			// Expand playlist file
			expandPlaylist();
			retVal = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			retVal = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			retVal = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			retVal = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				retVal = true;
			} else {
				retVal = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retVal = true;
			} else {
				retVal = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retVal = true;
			} else {
				retVal = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
			break;
		default:
			retVal = false;
		}
		
		if (!retVal) {
			switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation uses the declared parent, or the helper's up class when the
                // declared parent is invalid; with neither, the event goes on to the superclass.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent == null)
                    break;
                final String parent = upIntent.getComponent().getClassName();
                if (ActionBarHelper.hasInvalidParent(parent)) {
                    final Class<?> upClass = ActionBarHelper.getUpClass(this);
                    if (upClass == null) {
                        Log.w("ActionBarUtils",
                                "No valid parent -- getUpClass() returned null.");
                        break;
                    }
                    upIntent = new Intent(Intent.ACTION_MAIN).setClassName(this,
                            upClass.getName());
                }
                upIntent.putExtra("HomeAsUp", true);

                // If the parent belongs in another task, a new back stack is built; otherwise the
                // parent is brought forward with CLEAR_TOP, except that the dashboard activity is
                // started only when the helper reports that one exists.
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else if (!"seven.smoothjazz.music.sh.Dashboard_000".equals(upIntent
                        .getComponent().getClassName()) || ActionBarHelper.hasDashboard()) {
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(upIntent);
                }
                retVal = true;
                break;
			case R.id.about:
				showDialog(ACTIVITY_ABOUT_DIALOG);
				retVal = true;
				break;
			}
			if (!retVal && !super.onOptionsItemSelected(item))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Stores the list position whenever the screen loses focus, so it is kept even when no saved
	 * state bundle is written.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onBeforePause();
		ActivityTracker.onActivityPaused(this);
		super.onPause();
		
		savePlaylistPosition();
		
		retainingConfig = false;
	}

	/**
	 * For the track info dialog, fills title, artist, album, year, shoutcast and description from
	 * the trackInfo fields, hiding the heading, divider and text of each empty section; an empty
	 * title shows track_has_no_title. For the progress dialog it starts the background read that
	 * later supplies those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleText.setText(trackInfoTitle);
						else
							titleText.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Scroll the view once it has been laid out
							ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting defers the scroll until after layout, when the scroll
								// view knows its content height.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Check if we have an item to request info on
			final AudioItem item = trackInfoItem;
			// Live streams are read by TextInfoTask from the URI, assets by AssetLoadTask from a
			// descriptor opened relative to the playlist folder, and other items by StreamLoadTask
			// from the URI; the task is kept in activeTask so onDestroy can cancel it.
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// Live stream, read its info in the background
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback(this, item);
					TextInfoTask task = new TextInfoTask(callback);
					activeTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					trackInfoItem = item;
					
					TrackInfoAssetCallback callback = new TrackInfoAssetCallback(this, item);
					// Check if it's an asset
					if (item.isAsset()) {
						// Read the asset's info in the background
						AssetLoadTask task = new AssetLoadTask(callback);
						activeTask = task;
						try {
							String path = item.getUri();
							final String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder))
								path = folder + "/" + path;
							AssetFileDescriptor assetFile = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { assetFile });
						} catch (IOException e) {
							e.printStackTrace();
							activeTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						// Read the file's info in the background
						StreamLoadTask task = new StreamLoadTask(callback);
						activeTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no item to look up, NoTrackRunnable is posted instead.
				if (handler != null) {
					// No item to request info on
					handler.post(new NoTrackRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens; an unknown repeat mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Shuffle checkboxes
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem menuItem = shuffleMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		// Repeat checkboxes
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem menuItem = repeatMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, acts on manager work that finished while stopped: status EXPANDED
	 * calls expandPlaylist, and status SAVED reads the file back with a one-day limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Check if playlist merge task available
		if (playlistExpandable) {
			ActivityTracker.onAppRestarted();
			ExpandStatus status = Audio44509_PlaylistManager.getStatus(this);
			if (status == ExpandStatus.EXPANDED) {
				// Expand has completed while we were away
				expandPlaylist();
			} else if (status == ExpandStatus.SAVED) {
				// Save done while we were away
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Held until onResume, after the list has its adapter, and then applied once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onActivityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// retainingConfig stays true only until the next onPause.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys match those read in onCreate; while the track info dialog shows, its scroll
	 * position is read from the live view.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// The pending track info item is saved only when one is set.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// Save the track info scroll position
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
				
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService once per start and marks bindRequested so a second onStart does not bind
	 * again before onStop unbinds. Each receiver is created and registered only when onStop has
	 * cleared it, which keeps registrations paired with the unregister calls there. updateSeekBar
	 * runs last and shows the current state if the service is already connected.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onActivityStarted(this);

		getSupportActionBar();
		playerMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("seven.smoothjazz.music.sh.audio.action.START", null, this, AudioService.class);
			intent.putExtra("seven.smoothjazz.music.sh.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Set up broadcast receiver to listen for audio service broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.smoothjazz.music.sh.broadcast.STATE_CHANGED");
			filter.addAction("seven.smoothjazz.music.sh.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("seven.smoothjazz.music.sh.broadcast.POSITION_CHANGED");
			filter.addAction("seven.smoothjazz.music.sh.broadcast.TRACK_CHANGED");
			filter.addAction("seven.smoothjazz.music.sh.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio44509$AudioServiceReceiver(this);
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}
		// Set up broadcast receiver to listen for ringtone set broadcasts
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("seven.smoothjazz.music.sh.SetRingtoneService.RINGTONE_SET");
			filter.addAction("seven.smoothjazz.music.sh.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio44509$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		// Set up broadcast receiver to listen for playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio44509$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Set up seek bar update handler
		updateSeekBar();

	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the load task,
	 * unbinds when a bind was requested or completed, unregisters all three receivers, and clears
	 * the cached title view and seek bar so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			// Check if we need to save the playlist
			if (!Audio44509_PlaylistManager.isSaving(this)) {
				savePlaylistState();
			}
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.onActivityStopped();
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
