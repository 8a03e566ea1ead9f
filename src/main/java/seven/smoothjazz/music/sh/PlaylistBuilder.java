package seven.smoothjazz.music.sh;

import android.app.Activity;
import android.content.Context;

/**
 * Prepares an empty playlist for an asset folder with its owner class and modes; the playlist
 * manager's EXPAND fills it with the tracks. The bundled playlist has one source and needs neither
 * the context nor the activity, so setSource and setActivity only keep the callers' chain.
 */
public class PlaylistBuilder {
	private String path;
	private String ownerClass;
	private ShuffleMode shuffleMode;
	private RepeatMode repeatMode;

	public PlaylistBuilder(Context context) {
	}

	public PlaylistBuilder setPath(String path) {
		this.path = path;
		return this;
	}

	public PlaylistBuilder setSource(PlaylistSource source) {
		return this;
	}

	public PlaylistBuilder setActivity(Activity activity) {
		return this;
	}

	public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	public PlaylistBuilder setOwnerClass(String ownerClass) {
		this.ownerClass = ownerClass;
		return this;
	}

	/** The empty playlist, or null when no path was set. */
	public Playlist build() {
		return path != null ? new Playlist(path, ownerClass, shuffleMode, repeatMode) : null;
	}
}
