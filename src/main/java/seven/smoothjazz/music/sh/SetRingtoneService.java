/*
 * Each start command runs setRingtone on the shared thread pool and then calls stopSelf with its
 * own startId. The type extra picks both the target folder and which MediaStore flag is true. A
 * failure in any step becomes the ERROR broadcast rather than an exception.
 */
package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a bundled track the ringtone, notification or alarm sound, off the main thread as an
 * IntentService would: copies the asset to the shared folder of that type, registers it in
 * MediaStore, sets it as the default and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends Service {
	private static final String PREFIX = "seven.smoothjazz.music.sh.SetRingtoneService.";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		// The copy and the MediaStore calls block, so they run off the main thread. Passing this
		// command's startId means a newer start keeps the service running.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			setRingtone(intent);
			stopSelf(startId);
		});
		return START_NOT_STICKY;
	}

	private void setRingtone(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means TYPE_RINGTONE. Any value other than NOTIFICATION or ALARM goes to
		// the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The shared file keeps the asset's own file name, and its extension gives the MIME type:
		// track.mp3 gives audio/mpeg.
		String name = new File(item.getUri()).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
				.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		ContentResolver resolver = getContentResolver();
		boolean set = false;
		// The asset is opened as folder/uri, with the item's URI taken as a path inside the
		// playlist folder.
		try (InputStream in = getAssets().open(folder + "/" + item.getUri())) {
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: MediaStore makes the file in the shared folder and opens it for us
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null)
					copy(in, resolver.openOutputStream(uri));
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				// If the folder still does not exist, FileOutputStream throws and ERROR follows.
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				// Before Q, the MediaStore row points at the written file by its DATA path.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Only a row that MediaStore accepted becomes the default; a null insert leaves set
			// false and sends ERROR.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				set = true;
			}
		} catch (IOException | SecurityException e) {
			// Reported by the ERROR broadcast
		}
		sendBroadcast(new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// Copies until read returns -1 or 0. The finally closes out even when a read or write
			// fails, while in is closed by the caller.
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
	}
}
