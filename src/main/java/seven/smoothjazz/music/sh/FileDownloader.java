/*
 * Keeps one Download task per source URL in downloads. A repeat start for a URL that is running is
 * dropped, CANCEL flags its task, and each task removes itself from the map on the main thread
 * when it ends. The status and content type are checked before the file is opened.
 */
package seven.smoothjazz.music.sh;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP off the main thread and broadcasts
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. The CANCEL action stops the download of its
 * FROM_URI and removes the partial file.
 */
public class FileDownloader extends Service
{
	private static final String EXTRA = "seven.smoothjazz.music.sh.extra.";

	// Cancelling is seen between reads, so a stalled reply must not block a read for ever.
	private static final int READ_TIMEOUT_MILLIS = 30000;

	/**
	 * Running tasks by URL. It is read and changed only on the main thread, in onStartCommand,
	 * onDestroy and the tasks' end callbacks.
	 */
	private final HashMap<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		Download running = downloads.get(url);

		// A cancel only sets the task's flag. The read loop stops at its next check, and
		// onCancelled then sends CANCELLED instead of onPostExecute running.
		if( "seven.smoothjazz.music.sh.FileDownloader.action.CANCEL".equals(intent.getAction()) )
		{
			if( running != null )
			{
				running.cancel(false);
			}
		}
		else if( running == null )
		{
			// A second start for a URL that is already downloading is ignored, so two tasks never
			// write the same file.
			Download download = new Download(intent, url);

			downloads.put(url, download);
			// The thread pool is used rather than the serial default, so downloads of different
			// URLs run side by side.
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for( Download download : downloads.values() )
		{
			download.cancel(false);
		}
	}

	private void broadcast(Download download, String event, String message)
	{
		final Intent intent = new Intent("seven.smoothjazz.music.sh.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", download.url);
		intent.putExtra(EXTRA + "TO_PATH", download.path);
		intent.putExtra(EXTRA + "AUTOPLAY", download.autoplay);

		if( message != null )
		{
			intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
		}

		sendBroadcast(intent);
	}

	private final class Download extends AsyncTask<Void, Void, String>
	{
		final String url;
		final String path;
		final String accept;
		final boolean autoplay;
		final boolean overwrite;
		final ArrayList<String> refused;

		Download(Intent intent, String url)
		{
			this.url = url;
			path = intent.getStringExtra(EXTRA + "TO_PATH");
			accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
			overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
			refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		}

		// Returns null when the file is there, else the error's message.
		@Override
		protected String doInBackground(Void... params)
		{
			File file = new File(path);

			// An existing file counts as downloaded unless OVERWRITE is set, and no request is
			// made then.
			if( !overwrite && file.exists() )
			{
				return null;
			}

			HttpURLConnection connection = null;

			try
			{
				connection = (HttpURLConnection)new URL(url).openConnection();
				connection.setReadTimeout(READ_TIMEOUT_MILLIS);

				if( accept != null )
				{
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();

				if( code != HttpURLConnection.HTTP_OK )
				{
					return "HTTP " + code + " " + connection.getResponseMessage() + ": " + url;
				}

				String type = connection.getContentType();

				// Only the lowercased media type is compared: "Text/HTML; charset=utf-8" is
				// checked as "text/html".
				if( type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US)) )
				{
					return "Refused " + type + ": " + url;
				}

				// Sent once, after the reply is accepted and before any byte is written;
				// onProgressUpdate turns it into the DOWNLOADING broadcast.
				publishProgress();

				boolean complete = false;

				try( InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file) )
				{
					byte[] buffer = new byte[8192];

					// Cancelling is checked before each read, so a cancelled task writes at most
					// the buffer already read.
					for( int count; !isCancelled() && (count = in.read(buffer)) != -1; )
					{
						out.write(buffer, 0, count);
					}

					// A cancel that lands after the last read still counts as incomplete, so that
					// file is removed too.
					complete = !isCancelled();
				}
				finally
				{
					// This also runs when reading or writing throws, so a failed or cancelled copy
					// deletes what it wrote.
					if( !complete )
					{
						file.delete();
					}
				}

				return null;
			}
			catch( IOException e )
			{
				return e.toString();
			}
			finally
			{
				if( connection != null )
				{
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			broadcast(this, "DOWNLOADING", null);
		}

		@Override
		protected void onPostExecute(String error)
		{
			downloads.remove(url);
			broadcast(this, (error == null) ? "DOWNLOADED" : "ERROR", error);
		}

		@Override
		protected void onCancelled(String error)
		{
			// The error result is ignored here; a cancelled task always reports CANCELLED.
			downloads.remove(url);
			broadcast(this, "CANCELLED", null);
		}
	}
}
