package seven.smoothjazz.music.sh;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not bundled, from its URI.
 */
public class StreamLoadTask extends LoadTask<String> {
	public StreamLoadTask(TrackInfoAssetCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
