/*
 * Each start command makes a Load that reads one saved cache index on a pool thread. The Load
 * stays in the loads set until it broadcasts, so onDestroy can cancel any load still pending.
 * Every outcome carries the requested file name, so a receiver can match the reply to its request.
 */
package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;

/**
 * Service that reads an AudioCacheMap from FILENAME in the app's files folder, off the main
 * thread, then broadcasts LOADED with the map as AUDIO_CACHE, or ERROR, or CANCELLED when the
 * service is destroyed first.
 */
public class AudioCacheLoader extends Service
{
	private final HashSet<Load> loads = new HashSet<Load>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Load load = new Load(intent.getStringExtra("seven.smoothjazz.music.sh.extra.FILENAME"));

		// The set is only touched in onStartCommand, onDestroy and the task's main-thread
		// callbacks, so it needs no locking.
		loads.add(load);
		load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for( Load load : loads )
		{
			load.cancel(true);
		}
	}

	private void broadcast(Load load, String result, AudioCacheMap map)
	{
		loads.remove(load);

		final Intent intent = new Intent("seven.smoothjazz.music.sh.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.smoothjazz.music.sh.extra.FILENAME", load.filename);

		if( map != null )
		{
			intent.putExtra("seven.smoothjazz.music.sh.extra.AUDIO_CACHE", map);
		}

		sendBroadcast(intent);
	}

	private final class Load extends AsyncTask<Void, Void, AudioCacheMap>
	{
		final String filename;
		final File file;

		Load(String filename)
		{
			this.filename = filename;
			this.file = new File(getFilesDir(), filename);
		}

		@Override
		protected AudioCacheMap doInBackground(Void... params)
		{
			try( RandomAccessFile in = new RandomAccessFile(file, "r") )
			{
				byte[] data = new byte[(int)in.length()];
				in.readFully(data);

				// A missing file, a read failure or bytes that do not parse as a map (for example
				// an unknown status name) all return null, which onPostExecute reports as ERROR.
				return AudioCacheMap.fromBytes(data);
			}
			catch( IOException | RuntimeException e )
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(AudioCacheMap map)
		{
			broadcast(this, (map != null) ? "LOADED" : "ERROR", map);
		}

		/**
		 * After cancel, AsyncTask calls this instead of onPostExecute, so each load sends exactly
		 * one broadcast.
		 */
		@Override
		protected void onCancelled(AudioCacheMap map)
		{
			broadcast(this, "CANCELLED", null);
		}
	}
}
