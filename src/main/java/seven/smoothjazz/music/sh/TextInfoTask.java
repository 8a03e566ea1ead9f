package seven.smoothjazz.music.sh;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast/ICY info over HTTP: the station's name, genre and bitrate as the
 * Shoutcast text, its description, and the StreamTitle of the first metadata block (when the
 * server sends icy-metaint) as the title.
 */
public class TextInfoTask extends LoadTask<String> {
	public TextInfoTask(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... uris) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uris[0]).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			TrackInfo info = new TrackInfo();
			StringBuilder station = new StringBuilder();
			for (String name : new String[] { "icy-name", "icy-genre", "icy-br" }) {
				String value = connection.getHeaderField(name);
				if (!TextUtils.isEmpty(value))
					station.append(station.length() > 0 ? "\n" : "").append(value)
							.append(name.equals("icy-br") ? " kbps" : "");
			}
			info.shoutcast = station.toString();
			info.description = connection.getHeaderField("icy-description");
			String interval = connection.getHeaderField("icy-metaint");
			if (interval != null) {
				// The audio runs for icy-metaint bytes, then one byte gives the block's length in
				// units of 16 bytes: StreamTitle='Artist - Song';StreamUrl='...'; padded with zeros
				DataInputStream in = new DataInputStream(connection.getInputStream());
				in.readFully(new byte[Integer.parseInt(interval.trim())]);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				String metadata = new String(block, "UTF-8");
				int start = metadata.indexOf("StreamTitle='");
				int end = metadata.indexOf("';", start + 13);
				if (start >= 0 && end >= 0)
					info.title = metadata.substring(start + 13, end);
			}
			return info;
		} catch (IOException | NumberFormatException e) {
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
