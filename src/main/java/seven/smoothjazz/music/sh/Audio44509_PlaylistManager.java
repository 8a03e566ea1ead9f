package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads, saves and expands the activity's playlist as a JSON file in the files folder, off the
 * main thread. Playlists are handed over through the static getPlaylist/setPlaylist, and each
 * outcome is broadcast; the status of the latest job stays readable through getStatus.
 */
public class Audio44509_PlaylistManager extends Service {
	private static final String ACTION = "seven.smoothjazz.music.sh.Audio44509.PlaylistManager.action.";
	private static final String BROADCAST = "seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.";
	private static final String EXTRA = "seven.smoothjazz.music.sh.PlaylistManager.extra.";
	// All three are touched on the main thread only.
	private static Playlist playlist;
	private static ExpandStatus status = ExpandStatus.NONE;
	private static int jobs;

	public static Playlist getPlaylist() {
		return playlist;
	}

	public static void setPlaylist(Playlist p) {
		playlist = p;
	}

	/** True while a job that was started has not yet broadcast its outcome. */
	public static boolean isRunning(Context context) {
		return jobs > 0;
	}

	public static boolean isExpanding(Context context) {
		return status == ExpandStatus.EXPANDING;
	}

	public static boolean isSaving(Context context) {
		return status == ExpandStatus.SAVING;
	}

	public static ExpandStatus getStatus(Context context) {
		return status;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		ExpandStatus job = (ACTION + "LOAD").equals(action) ? ExpandStatus.LOADING
				: (ACTION + "SAVE").equals(action) ? ExpandStatus.SAVING
				: (ACTION + "EXPAND").equals(action) ? ExpandStatus.EXPANDING : null;
		if (job == null) {
			stopSelf(startId);
		} else {
			status = job;
			jobs++;
			new Job(this, intent, job, startId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return START_NOT_STICKY;
	}

	/** One LOAD, SAVE or EXPAND; the background part returns the outcome's status. */
	private static final class Job extends AsyncTask<Void, Void, ExpandStatus> {
		private final Audio44509_PlaylistManager service;
		private final Intent intent;
		private final ExpandStatus job;
		private final int startId;
		private final File file;
		// The hand-over as it was when the job started; LOAD replaces it with the loaded playlist.
		private Playlist target = playlist;

		Job(Audio44509_PlaylistManager service, Intent intent, ExpandStatus job, int startId) {
			this.service = service;
			this.intent = intent;
			this.job = job;
			this.startId = startId;
			file = new File(service.getFilesDir(), intent.getStringExtra(EXTRA + "FILENAME"));
		}

		@Override
		protected ExpandStatus doInBackground(Void... params) {
			try {
				if (job == ExpandStatus.LOADING) {
					long age = System.currentTimeMillis() - file.lastModified();
					if (!file.exists() || age > intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", 0))
						return ExpandStatus.NONE;
					byte[] data = new byte[(int)file.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					try {
						in.readFully(data);
					} finally {
						in.close();
					}
					target = Playlist.fromJson(new String(data, "UTF-8"));
					return ExpandStatus.LOADED;
				}
				if (job == ExpandStatus.EXPANDING) {
					if (target == null)
						return ExpandStatus.ERROR_EXPANDING;
					Resources res = service.getResources();
					String[] files = res.getStringArray(intent.getIntExtra(EXTRA + "FILES_RES_ID", 0));
					String[] titles = res.getStringArray(intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
					String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0));
					String[] types = res.getStringArray(intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
					List<AudioItem> tracks = new ArrayList<AudioItem>();
					for (int i = 0; i < files.length; i++)
						tracks.add(new AudioItem(titles[i], null, null, null, files[i], descriptions[i],
								TrackType.valueOf(types[i])));
					target.setItems(tracks);
					if (intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false))
						write();
					return ExpandStatus.EXPANDED;
				}
				write();
				return ExpandStatus.SAVED;
			} catch (Exception e) {
				// A file that cannot be read counts as no file; the other jobs report an error.
				return job == ExpandStatus.LOADING ? ExpandStatus.NONE
						: job == ExpandStatus.EXPANDING ? ExpandStatus.ERROR_EXPANDING : ExpandStatus.ERROR_SAVING;
			}
		}

		/** Writes a whole file and renames it into place, so a LOAD running meanwhile reads old or new. */
		private void write() throws Exception {
			byte[] json = target.toJson().getBytes("UTF-8");
			File temp = new File(file.getPath() + ".tmp");
			FileOutputStream out = new FileOutputStream(temp);
			try {
				out.write(json);
			} finally {
				out.close();
			}
			if (!temp.renameTo(file))
				throw new IOException("Cannot rename " + temp);
		}

		@Override
		protected void onPostExecute(ExpandStatus result) {
			status = result;
			jobs--;
			String name;
			switch (result) {
			case LOADED:
				playlist = target;
				name = "PLAYLIST_LOADED";
				break;
			case NONE:
				name = "PLAYLIST_NOT_LOADED";
				break;
			case EXPANDED:
				playlist = target;
				name = "PLAYLIST_EXPANDED";
				break;
			case SAVED:
				name = "PLAYLIST_SAVED";
				break;
			default:
				name = "ERROR";
				break;
			}
			Intent broadcast = new Intent(BROADCAST + name);
			if ("ERROR".equals(name))
				broadcast.putExtra(EXTRA + "STATUS", result.name());
			service.sendBroadcast(broadcast);
			service.stopSelf(startId);
		}
	}
}
