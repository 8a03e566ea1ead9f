package seven.smoothjazz.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. Audio44509 holds the running one in activeTask so that it can
 * cancel it; the result, null when the info could not be read, goes to the callback.
 */
public abstract class LoadTask<Params> extends AsyncTask<Params, Void, TrackInfo> {
	private final TrackInfoCallback callback;

	/*package*/ LoadTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onResult(info);
	}

	/**
	 * Reads title, album, artist and year from the retriever's data source.
	 */
	/*package*/ static TrackInfo readTags(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return info;
	}

	/*package*/ static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to free
		}
	}
}
