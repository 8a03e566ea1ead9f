package seven.smoothjazz.music.sh;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, opened by the caller as an AssetFileDescriptor, which this
 * task closes.
 */
public class AssetLoadTask extends LoadTask<AssetFileDescriptor> {
	public AssetLoadTask(TrackInfoAssetCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				// Already closed
			}
		}
	}
}
