package seven.smoothjazz.music.sh;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its FileDeleteCallback whether the file is gone.
 */
public class AsyncFileTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	public AsyncFileTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);

		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleted(deleted);
	}
}
