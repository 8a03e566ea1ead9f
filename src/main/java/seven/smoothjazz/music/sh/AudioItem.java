/*
 * Holds a track's tags, URI and type, and is passed between components as a Parcel. The URI alone
 * decides how a track is handled: isAsset, isCacheable and isSameTrack all test it, and a null URI
 * makes all three false.
 */
package seven.smoothjazz.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playlist track. An asset's URI is relative to its playlist's folder; any URI with a scheme
 * is played, and may be cached, from where it points.
 */
public class AudioItem implements Parcelable {
	private final String title;
	private final String album;
	private final String genre;
	private final String year;
	private final String uri;
	private final String description;
	private final TrackType trackType;

	public AudioItem(String title, String album, String genre, String year, String uri,
			String description, TrackType trackType) {
		this.title = title;
		this.album = album;
		this.genre = genre;
		this.year = year;
		this.uri = uri;
		this.description = description;
		// A null type becomes AUDIO_FILE, so trackType is never null and isShoutcast and
		// writeToParcel can use it directly.
		this.trackType = trackType != null ? trackType : TrackType.AUDIO_FILE;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbum() {
		return album;
	}

	public String getGenre() {
		return genre;
	}

	public String getYear() {
		return year;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public boolean isShoutcast() {
		return trackType.isLiveStream();
	}

	public boolean isAsset() {
		// For example, "track.mp3" has no "://" and counts as an asset, while any http or file URI
		// does not.
		return uri != null && !uri.contains("://");
	}

	public boolean isCacheable() {
		// Only http and https count; file or content URIs are neither assets nor cacheable.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Two items are the same track when both exist and share URI and title.
	 */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// Two null titles match, but a null URI never matches, not even the same item compared
		// with itself.
		return a != null && b != null && a.uri != null && a.uri.equals(b.uri)
				&& (a.title == null ? b.title == null : a.title.equals(b.title));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(album);
		out.writeString(genre);
		out.writeString(year);
		out.writeString(uri);
		out.writeString(description);
		// The type is written by name; createFromParcel reads the seven strings back in this order
		// and valueOf restores the enum.
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
					in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
