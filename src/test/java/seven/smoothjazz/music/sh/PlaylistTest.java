/*
 * Drives the playlist through a launched Audio44509 screen, then checks Playlist rules on their
 * own. The screen tests launch or relaunch through a Host, wait for PlaylistManager broadcasts
 * built from the B prefix, and check the list rows and the saved JSON file. The later tests build
 * five-item playlists with the playlist helper and step through moves, repeat modes and JSON round
 * trips. JUnit makes a fresh Host and file for each test.
 */
package seven.smoothjazz.music.sh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist jobs through the activity, then the playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of each PlaylistManager broadcast action the tests look for; each test appends an
	 * event name such as PLAYLIST_LOADED.
	 */
	private static final String B = "seven.smoothjazz.music.sh.Audio44509.PlaylistManager.broadcast.";
	private final Host host = new Host();
	/**
	 * The playlist file the manager saves in the app's files directory; tests check that it holds
	 * data and age it to force a fresh expansion.
	 */
	private final File file = new File(host.app.getFilesDir(), "Audio44509_playlist.json");

	/** Every track has a row with its title, and only the current row is activated. */
	private static void assertRows(Audio44509 a, int current) {
		String[] titles = a.getResources().getStringArray(R.array.Audio44509_track_titles);
		ListView list = a.getListView();
		// Robolectric does not lay out list children by itself; without this call getChildCount
		// stays 0 and the row checks never run.
		shadowOf(list).populateItems();
		assertEquals(titles.length, list.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			TextView title = (TextView)list.getChildAt(i).findViewById(R.id.playlist_item_title);
			assertEquals(titles[i], title.getText().toString());
			// A current of -1 matches no index, so every row must be inactive.
			assertEquals(i == current, list.getChildAt(i).isActivated());
		}
	}

	private static Object progress(Audio44509 a) throws Exception {
		// refreshItem is private, so it is read by reflection; the refresh test expects its action
		// view to be non-null while a refresh runs and null once it ends.
		java.lang.reflect.Field item = Audio44509.class.getDeclaredField("refreshItem");
		item.setAccessible(true);
		return ((com.actionbarsherlock.view.MenuItem)item.get(a)).getActionView();
	}

	@Test
	public void firstLaunchExpandsListsEveryTrackAndWritesTheFile() {
		Audio44509 a = host.launch();
		// A first launch finds no saved file, so the manager reports NOT_LOADED and builds the
		// list by expanding it; the file must then hold data.
		assertNotNull(host.broadcast(B + "PLAYLIST_NOT_LOADED"));
		assertNotNull(host.broadcast(B + "PLAYLIST_EXPANDED"));
		assertRows(a, -1);
		assertTrue(file.length() > 0);
	}

	@Test
	public void refreshShowsProgressRefillsTheListAndHidesItAlsoOnError() throws Exception {
		Audio44509 a = host.launch();
		Playlist before = a.playlist;
		// The progress view is already there before host.idle lets the refresh work run.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertNotNull(progress(a));
		host.idle();
		// A finished refresh replaces the playlist object rather than refilling the old one.
		assertNotSame(before, a.playlist);
		assertRows(a, -1);
		assertNull(progress(a));
		shadowOf(a).clickMenuItem(R.id.refresh);
		Audio44509_PlaylistManager.setPlaylist(null);	// the prepared playlist is gone: EXPAND fails
		host.idle();
		// The error carries its cause in the STATUS extra, and the progress view must be gone on
		// this path too.
		assertEquals("ERROR_EXPANDING", host.broadcast(B + "ERROR")
				.getStringExtra("seven.smoothjazz.music.sh.PlaylistManager.extra.STATUS"));
		assertNull(progress(a));
	}

	@Test
	public void reopeningLoadsTheFileWithinADayAndExpandsAnOlderOne() {
		Audio44509 a = host.launch();
		// Toggling both boxes changes the modes that the next launch should read back from the
		// saved file.
		a.findViewById(R.id.indicator_shuffle_box).performClick();
		a.findViewById(R.id.indicator_repeat_box).performClick();
		a = host.relaunch();
		// The file is fresh, so the relaunch loads it instead of expanding.
		assertNotNull(host.broadcast(B + "PLAYLIST_LOADED"));
		assertEquals(ShuffleMode.SHUFFLE, a.playlist.getShuffleMode());
		assertEquals(RepeatMode.ONE_TRACK, a.playlist.getRepeatMode());
		// Kept so a later expansion can be told apart from this one by identity.
		Intent expanded = host.broadcast(B + "PLAYLIST_EXPANDED");
		// The file saved on leaving the screen is two days old when it opens again
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				file.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
				// Unregistering at once ages only the first save; later saves keep their real
				// time.
				host.app.unregisterReceiver(this);
			}
		}, new IntentFilter(B + "PLAYLIST_SAVED"));
		a = host.relaunch();
		// A file over a day old is expanded again, which sends a new EXPANDED intent.
		assertNotSame(expanded, host.broadcast(B + "PLAYLIST_EXPANDED"));
		assertEquals(3, a.playlist.size());
	}

	@Test
	public void prevAndNextMoveTheCurrentRowWhileTheServicePlaysAnotherPlaylist() {
		Audio44509 a = host.launch();
		// The service now plays a playlist from another path, yet the screen's own list must still
		// follow prev and next.
		host.service(AudioService.class).setPlaylist(new PlaylistBuilder(a).setPath("other").build());
		a.findViewById(R.id.next).performClick();
		a.findViewById(R.id.next).performClick();
		// Starting with no current track, two nexts land on row 1 and one prev goes back to row 0.
		assertRows(a, 1);
		a.findViewById(R.id.prev).performClick();
		assertRows(a, 0);
	}

	private static Playlist playlist(String folder, ShuffleMode shuffle, RepeatMode repeat) {
		// A null context is passed to the builder; every item gets its own uri and description,
		// and the track types alternate.
		Playlist p = new PlaylistBuilder(null).setPath(folder).setOwnerClass("Owner")
				.setShuffleMode(shuffle).setRepeatMode(repeat).build();
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < 5; i++)
			items.add(new AudioItem("t" + i, null, "g", "2014", "u" + i, "d" + i, TrackType.values()[i % 2]));
		p.setItems(items);
		return p;
	}

	@Test
	public void movesFollowPlayOrderAndRepeatModeAtBothEnds() {
		Playlist p = playlist("f", ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
		p.setCurrentIndex(4);
		// Sequential with repeat off: no move past either end, and the index stays where it was.
		assertFalse(p.moveToNext(TrackChangeReason.MANUAL));
		assertEquals(4, p.getCurrentIndex());
		p.setCurrentIndex(0);
		assertFalse(p.moveToPrevious());
		assertEquals(0, p.getCurrentIndex());
		p.setRepeatMode(RepeatMode.ONE_TRACK);
		// ONE_TRACK replays the same track when it ends, but a manual next still advances; at the
		// last track a manual next fails.
		assertTrue(p.moveToNext(TrackChangeReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToNext(TrackChangeReason.MANUAL));
		assertEquals(1, p.getCurrentIndex());
		p.setCurrentIndex(4);
		assertFalse(p.moveToNext(TrackChangeReason.MANUAL));
		p.setRepeatMode(RepeatMode.ALL_TRACKS);
		// ALL_TRACKS wraps from the last track to the first, and previous wraps back from the
		// first to the last.
		assertTrue(p.moveToNext(TrackChangeReason.TRACK_ENDED));
		assertEquals(0, p.getCurrentIndex());
		assertTrue(p.moveToPrevious());
		assertEquals(4, p.getCurrentIndex());
		// Shuffled: one pass visits every track once, then stops (OFF) or wraps to its first (ALL_TRACKS)
		Playlist s = playlist("f", ShuffleMode.SHUFFLE, RepeatMode.OFF);
		List<Integer> seen = new ArrayList<Integer>();
		while (s.moveToNext(TrackChangeReason.MANUAL))
			seen.add(s.getCurrentIndex());
		// Five distinct indices over five items means each track came up once before the pass
		// ended.
		assertEquals(5, new HashSet<Integer>(seen).size());
		assertEquals(seen.get(4).intValue(), s.getCurrentIndex());
		assertTrue(s.moveToPrevious());
		assertEquals(seen.get(3).intValue(), s.getCurrentIndex());
		s.setRepeatMode(RepeatMode.ALL_TRACKS);
		// From seen[3] this returns to seen[4], so the next move is the wrap to seen[0].
		s.moveToNext(TrackChangeReason.MANUAL);
		assertTrue(s.moveToNext(TrackChangeReason.MANUAL));
		assertEquals(seen.get(0).intValue(), s.getCurrentIndex());
		assertTrue(s.moveToPrevious());
		assertEquals(seen.get(4).intValue(), s.getCurrentIndex());
	}

	@Test
	public void jsonRoundTripGivesTheSamePlaylistInAnotherObject() throws Exception {
		Playlist p = playlist("f", ShuffleMode.SHUFFLE, RepeatMode.ONE_TRACK);
		p.setCurrentIndex(3);
		p.setPlayerState(PlayerState.Paused);
		Playlist q = Playlist.fromJson(p.toJson());
		assertEquals(p.toJson(), q.toJson());
		assertEquals("d3", q.getCurrentItem().getDescription());
		// The copy matches the playlist and its order but is a different object.
		assertTrue(q.isSamePlaylist(p) && !q.isSameObject(p) && q.sharesOrderWith(p));
		assertFalse(p.isSamePlaylist(null) || p.isSamePlaylist(playlist("g", ShuffleMode.SHUFFLE, RepeatMode.OFF)));
		Audio44509_PlaylistManager.setPlaylist(q);
		assertTrue(Playlist.checkConsistency());
		// Prepending a 0 to the saved order makes it disagree with the items; the replace only
		// takes effect while toJson writes the key exactly as "order":[ with no space.
		Audio44509_PlaylistManager.setPlaylist(Playlist.fromJson(p.toJson().replace("\"order\":[", "\"order\":[0,")));
		assertFalse(Playlist.checkConsistency());
	}
}
