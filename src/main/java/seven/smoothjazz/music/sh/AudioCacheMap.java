/*
 * Keeps one CacheItem per URL key in a HashMap. Setters create the item on first use through
 * item(), while getters fall back to CacheItem.empty() without storing it, so reading never adds a
 * key. Only status changes reach the listener. writeToParcel and CREATOR must keep the same field
 * order, because toBytes and fromBytes reuse that format for the file on disk.
 */
package seven.smoothjazz.music.sh;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's index: a CacheItem for each URL. It travels whole as a Parcel to
 * AudioCacheSaver and back from AudioCacheLoader, which keep it on disk as those Parcel bytes.
 */
public class AudioCacheMap implements AudioCache, Parcelable
{
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Finds or creates the item for key. Every setter goes through here, so setting any field adds
	 * the URL to the index, and contains is true from then on.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);

		if( item == null )
		{
			item = CacheItem.empty();
			items.put(key, item);
		}

		return item;
	}

	// Without a Context the map asks its listener, which the service sets on every map it holds.
	@Override
	public String getCacheDirectory()
	{
		return (listener != null) ? listener.getCacheDirectory() : "";
	}

	@Override
	public boolean contains(String key)
	{
		return items.containsKey(key);
	}

	@Override
	public CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);

		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String key, int progress, CacheStatus status)
	{
		setProgress(key, progress);
		setStatus(key, status);
	}

	@Override
	public void setCached(String key, boolean cached)
	{
		item(key).cached = cached;
	}

	@Override
	public boolean isCached(String key)
	{
		return getItem(key).cached;
	}

	@Override
	public void setStatus(String key, CacheStatus status)
	{
		CacheItem item = item(key);

		// Setting the status it already has does nothing, so the listener hears only real changes.
		if( item.status != status )
		{
			item.status = status;

			if( listener != null )
			{
				listener.onStatusChange(key, status);
			}
		}
	}

	@Override
	public CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	@Override
	public void setFilePath(String key, String filePath)
	{
		item(key).filePath = filePath;
	}

	@Override
	public String getFilePath(String key)
	{
		return getItem(key).filePath;
	}

	// A name-based UUID of the URL, with the URL's file extension if it has one.
	@Override
	public String getFileName(String key)
	{
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();

		return (extension.length() > 0) ? name + "." + extension : name;
	}

	@Override
	public String createTempPath(String key)
	{
		// The name depends only on the URL, so every call for the same URL gives the same path in
		// the listener's cache folder.
		return new File(getCacheDirectory(), getFileName(key)).getPath();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(items.size());

		for( Map.Entry<String, CacheItem> entry : items.entrySet() )
		{
			CacheItem item = entry.getValue();

			out.writeString(entry.getKey());
			// Each entry is written as key, status name, progress, cached as 1 or 0, then file
			// path; createFromParcel reads them back in exactly this order.
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
			out.writeString(item.filePath);
		}
	}

	final byte[] toBytes()
	{
		Parcel parcel = Parcel.obtain();

		try
		{
			writeToParcel(parcel, 0);
			// marshall gives the Parcel's raw bytes, which AudioCacheSaver writes to disk as they
			// are.
			return parcel.marshall();
		}
		finally
		{
			parcel.recycle();
		}
	}

	static AudioCacheMap fromBytes(byte[] data)
	{
		Parcel parcel = Parcel.obtain();

		try
		{
			parcel.unmarshall(data, 0, data.length);
			// Reading must start at the first byte, where writeToParcel put the entry count.
			parcel.setDataPosition(0);
			return CREATOR.createFromParcel(parcel);
		}
		finally
		{
			parcel.recycle();
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			// The listener is not written to the parcel, so a map built here has none until
			// setListener is called, and getCacheDirectory returns an empty string until then.
			AudioCacheMap map = new AudioCacheMap();

			// The leading count gives the number of entries; for example, 2 runs the loop twice
			// and reads two key/item groups.
			for( int count = in.readInt(); count > 0; count-- )
			{
				CacheItem item = map.item(in.readString());

				// valueOf throws on a name that is not a CacheStatus; AudioCacheLoader catches
				// that and broadcasts ERROR.
				item.status = CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
				item.filePath = in.readString();
			}

			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
