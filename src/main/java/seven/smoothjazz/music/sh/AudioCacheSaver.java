package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

/**
 * Service that writes the AUDIO_CACHE map it is given to FILENAME in the app's files folder, off
 * the main thread, then broadcasts SAVED, or ERROR, or CANCELLED when the service is destroyed first.
 */
public class AudioCacheSaver extends Service
{
	private final HashSet<Save> saves = new HashSet<Save>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra("seven.smoothjazz.music.sh.extra.AUDIO_CACHE");

		// The bytes are taken here, on the main thread, where the map is changed.
		Save save = new Save(intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME"), map.toBytes());

		saves.add(save);
		save.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for( Save save : saves )
		{
			save.cancel(true);
		}
	}

	private void broadcast(Save save, String result)
	{
		saves.remove(save);

		final Intent intent = new Intent("seven.smoothjazz.music.sh.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", save.filename);

		sendBroadcast(intent);
	}

	private final class Save extends AsyncTask<Void, Void, Boolean>
	{
		final String filename;
		final File file;
		final byte[] data;

		Save(String filename, byte[] data)
		{
			this.filename = filename;
			this.file = new File(getFilesDir(), filename);
			this.data = data;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try( FileOutputStream out = new FileOutputStream(file) )
			{
				out.write(data);
				return true;
			}
			catch( IOException e )
			{
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean saved)
		{
			broadcast(this, saved ? "SAVED" : "ERROR");
		}

		@Override
		protected void onCancelled(Boolean saved)
		{
			broadcast(this, "CANCELLED");
		}
	}
}
