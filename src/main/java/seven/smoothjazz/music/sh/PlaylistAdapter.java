/*
 * Reads tracks straight from the held playlist. A null playlist shows as an empty list, and
 * setPlaylist swaps the playlist and redraws.
 */
package seven.smoothjazz.music.sh;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows one row per playlist track with its title; the current track's row is activated.
 */
public class PlaylistAdapter extends BaseAdapter {
	private final Audio44509 activity;
	private Playlist playlist;

	public PlaylistAdapter(Audio44509 activity, Playlist playlist) {
		this.activity = activity;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the track list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one, and inflates playlist_item only
		// otherwise.
		View row = convertView != null ? convertView
				: activity.getLayoutInflater().inflate(R.layout.playlist_item, parent, false);
		AudioItem item = playlist.getItem(position);
		((TextView)row.findViewById(R.id.playlist_item_title)).setText(item != null ? item.getTitle() : null);
		// Activated marks the current track. It is set on every bind because a reused row may
		// carry another row's state.
		row.setActivated(playlist.isCurrentIndex(position));
		return row;
	}
}
