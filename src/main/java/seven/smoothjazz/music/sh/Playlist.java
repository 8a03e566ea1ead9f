package seven.smoothjazz.music.sh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one playlist, its play order (shuffled under SHUFFLE), the current track and the
 * player state and modes. A playlist is named by its asset folder and owner class, so a copy loaded
 * from the JSON file is the same playlist as the one it was saved from.
 */
public class Playlist {
	private static final Random random = new Random();
	private final String folder;
	private final String ownerClass;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Playlist indices in shuffled play order; followed only under ShuffleMode.SHUFFLE. */
	private int[] order = new int[0];
	private int currentIndex = -1;
	private PlayerState playerState = PlayerState.Stopped;
	private RepeatMode repeatMode;
	private ShuffleMode shuffleMode;

	/*package*/ Playlist(String folder, String ownerClass, ShuffleMode shuffleMode, RepeatMode repeatMode) {
		this.folder = folder;
		this.ownerClass = ownerClass;
		this.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
		this.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
	}

	/**
	 * The bundled playlist is expanded by the manager from the track arrays, so it is expandable
	 * whenever those arrays hold tracks.
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Audio44509_track_files).length > 0;
	}

	/**
	 * True when the playlist handed over through the manager is absent or consistent: its play
	 * order holds each index exactly once and its current index is -1 or valid.
	 */
	public static boolean checkConsistency() {
		Playlist p = Audio44509_PlaylistManager.getPlaylist();
		if (p == null)
			return true;
		boolean[] seen = new boolean[p.size()];
		for (int i : p.order) {
			if (!p.isValidIndex(i) || seen[i])
				return false;
			seen[i] = true;
		}
		return p.order.length == p.size() && (p.currentIndex == -1 || p.isValidIndex(p.currentIndex));
	}

	/** Replaces the tracks, resets the play order (shuffled under SHUFFLE) and clears the current index. */
	/*package*/ void setItems(List<AudioItem> tracks) {
		items.clear();
		items.addAll(tracks);
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		currentIndex = -1;
		if (shuffleMode == ShuffleMode.SHUFFLE)
			shuffle();
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public String getUriAt(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.getUri() : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (AudioItem.isSameTrack(items.get(i), item))
				return i;
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).getUri()))
				return i;
		return -1;
	}

	public String getFolder() {
		return folder;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode shuffleMode) {
		this.shuffleMode = shuffleMode;
	}

	/** Draws a new random play order, swapped in whole so a concurrent save never sees half of it. */
	public void shuffle() {
		int[] o = order.clone();
		for (int i = o.length - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int t = o[i];
			o[i] = o[j];
			o[j] = t;
		}
		order = o;
	}

	public boolean isSameObject(Playlist other) {
		return this == other;
	}

	public boolean isSamePlaylist(Playlist other) {
		return other != null && equal(folder, other.folder) && equal(ownerClass, other.ownerClass);
	}

	/** True when both follow the same shuffled play order. */
	public boolean sharesOrderWith(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Moves to the next track in play order. A track's end under ONE_TRACK stays on it; past the
	 * last track ALL_TRACKS wraps to the first, otherwise nothing moves and false is returned.
	 */
	public boolean moveToNext(TrackChangeReason reason) {
		if (reason == TrackChangeReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK)
			return isValidIndex(currentIndex);
		return moveTo(positionOf(currentIndex) + 1);
	}

	/** Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last. */
	public boolean moveToPrevious() {
		return moveTo(positionOf(currentIndex) - 1);
	}

	private boolean moveTo(int position) {
		int n = items.size();
		if (n == 0)
			return false;
		if (position < 0 || position >= n) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = position < 0 ? n - 1 : 0;
		}
		currentIndex = shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
		return true;
	}

	private int positionOf(int index) {
		if (shuffleMode != ShuffleMode.SHUFFLE)
			return isValidIndex(index) ? index : -1;
		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;
		return -1;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/*package*/ String toJson() throws JSONException {
		JSONArray tracks = new JSONArray();
		for (AudioItem item : items)
			tracks.put(new JSONObject().put("title", item.getTitle()).put("album", item.getAlbum())
					.put("genre", item.getGenre()).put("year", item.getYear()).put("uri", item.getUri())
					.put("description", item.getDescription()).put("type", item.getTrackType().name()));
		JSONArray playOrder = new JSONArray();
		for (int i : order)
			playOrder.put(i);
		return new JSONObject().put("folder", folder).put("owner", ownerClass)
				.put("shuffle", shuffleMode.name()).put("repeat", repeatMode.name())
				.put("current", currentIndex).put("state", playerState.name())
				.put("items", tracks).put("order", playOrder).toString();
	}

	/*package*/ static Playlist fromJson(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		Playlist p = new Playlist(text(o, "folder"), text(o, "owner"), ShuffleMode.valueOf(o.getString("shuffle")),
				RepeatMode.valueOf(o.getString("repeat")));
		JSONArray tracks = o.getJSONArray("items");
		for (int i = 0; i < tracks.length(); i++) {
			JSONObject t = tracks.getJSONObject(i);
			p.items.add(new AudioItem(text(t, "title"), text(t, "album"), text(t, "genre"), text(t, "year"),
					text(t, "uri"), text(t, "description"), TrackType.valueOf(t.getString("type"))));
		}
		JSONArray playOrder = o.getJSONArray("order");
		p.order = new int[playOrder.length()];
		for (int i = 0; i < p.order.length; i++)
			p.order[i] = playOrder.getInt(i);
		p.currentIndex = o.getInt("current");
		p.playerState = PlayerState.valueOf(o.getString("state"));
		return p;
	}

	/** A missing key (put with a null value) reads back as null. */
	private static String text(JSONObject o, String key) throws JSONException {
		return o.has(key) ? o.getString(key) : null;
	}
}
