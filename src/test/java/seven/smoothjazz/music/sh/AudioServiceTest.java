/*
 * Plays the bundled playlist through the launched activity and the AudioService instance that Host
 * binds, checking that the screen and the service agree. The tests cover row taps, pause and play
 * with the blinking time, stop, next and previous, seek drags, repeat modes at a track's end,
 * playback errors, and TimeFormatter. Every source reports TRACK_MILLIS (5000 ms), so durations
 * and positions are predictable. host.advance moves the clock in steps of at most 100 ms, with the
 * looper and background work run between steps. Rows 0, 1 and 2 play "Low Tone", "Middle Tone" and
 * "High Tone".
 */
package seven.smoothjazz.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String FOLDER = "Audio44509/playlist_373741_271569_44509/";
	private Host host;
	private Audio44509 activity;
	private AudioService service;
	private SeekBar bar;

	@Before
	public void setUp() {
		host = new Host();
		// Fetched before launch; it is the same instance the activity binds to, so its state
		// reflects the UI actions.
		service = host.service(AudioService.class);
	}

	private void play(int row) {
		activity = host.launch();
		bar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(activity.getListView()).performItemClick(row);
		host.idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return activity.findViewById(id).getVisibility();
	}

	private String playing() {
		// The title is returned only after checking that the service is actually playing.
		assertTrue(service.isPlaying());
		return service.getCurrentItem().getTitle();
	}

	/** Makes the stood-in decoder key asset sources by their offset in the apk, which a test can name. */
	private DataSource asset(String file) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// For example, track2.ogg opened at offset N becomes "asset@N", the same key the player
		// gets when the app opens that asset.
		return DataSource.toDataSource("asset@" + host.app.getAssets().openFd(FOLDER + file).getStartOffset());
	}

	@Test
	public void tappingARowPlaysThatTrack() {
		play(1);
		assertEquals("Middle Tone", playing());
		assertEquals("Middle Tone", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertTrue(bar.isEnabled());
		// The bar's range is the track length in milliseconds, 5000, which the total time shows as
		// "0:05".
		assertEquals(Host.TRACK_MILLIS, bar.getMax());
		assertEquals("0:05", text(R.id.time_total));
		host.advance(2100);
		// After 2100 ms the periodic update has put the progress at about 2000, within 100 ms.
		assertEquals(2000, bar.getProgress(), 100);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void pauseAndPlayResumeWithTheTimeBlinkingAndStopResets() {
		play(0);
		host.advance(1000);
		click(R.id.pause);
		int position = service.getPosition();
		assertEquals(PlayerState.Paused, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current time alternates every 500 ms: INVISIBLE, then VISIBLE, then
		// INVISIBLE again.
		host.advance(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		host.advance(500);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		host.advance(500);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		assertEquals("Low Tone", playing());
		// Play resumes from the paused position rather than from the start.
		assertEquals(position, service.getPosition(), 100);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		// Stop is a menu item, not a button; it resets the progress and the time to zero.
		shadowOf(activity).clickMenuItem(R.id.stop);
		host.idle();
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(0, bar.getProgress());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void nextAndPreviousGoToTheNeighbouringTracks() {
		play(0);
		click(R.id.next);
		assertEquals("Middle Tone", playing());
		assertEquals("Middle Tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low Tone", playing());
	}

	@Test
	public void draggingTheSeekBarMovesPlayback() {
		play(0);
		host.drag(bar, 3000);
		assertEquals(3000, service.getPosition(), 100);
		assertEquals("0:03", text(R.id.time_current));
		host.advance(1000);
		assertEquals(4000, service.getPosition(), 100);
	}

	@Test
	public void trackEndMovesOnAsTheRepeatModeSays() {
		play(0);
		// One full track length ends track 0, and the mode at launch moves on to the next track.
		host.advance(Host.TRACK_MILLIS);
		assertEquals("Middle Tone", playing());
		click(R.id.indicator_repeat_box);	// one track
		host.advance(Host.TRACK_MILLIS);
		assertEquals("Middle Tone", playing());
		// In one-track mode the same track restarts, so the position is back near zero.
		assertTrue(service.getPosition() < 1000);
		click(R.id.indicator_repeat_box);	// all tracks
		// next goes from Middle to High; when High ends in all-tracks mode, playback wraps to Low.
		click(R.id.next);
		host.advance(Host.TRACK_MILLIS);
		assertEquals("Low Tone", playing());
		click(R.id.indicator_repeat_box);	// off
		// Two nexts go from Low to High; when the last track ends with repeat off, the player
		// stops.
		click(R.id.next);
		click(R.id.next);
		host.advance(Host.TRACK_MILLIS);
		assertEquals(PlayerState.Stopped, service.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void aTrackThatCannotBePlayedShowsTheErrorAndStops() throws IOException {
		// Playing track2.ogg throws when its source is set, so row 1 fails at once.
		ShadowMediaPlayer.addException(asset("track2.ogg"), new IOException("unreadable"));
		DataSource failing = asset("track3.ogg");
		// Replaces Host's provider: track3.ogg plays and then reports an error at 1000 ms, which
		// the 1500 ms advance passes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
			if (source.equals(failing))
				info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			return info;
		});
		play(1);
		assertEquals(activity.getString(R.string.error_playing_track, "Middle Tone"), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(PlayerState.Stopped, service.getState());
		shadowOf(activity.getListView()).performItemClick(2);
		host.advance(1500);
		assertEquals(activity.getString(R.string.error_playing_track, "High Tone"), text(R.id.track_title));
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals(PlayerState.Stopped, service.getState());
	}

	@Test
	public void timeFormatterCarriesSecondsIntoMinutesAndMinutesIntoHours() {
		// Boundary pairs: 999 truncates to "0:00", 3599999 is the last "59:59", 3600000 adds the
		// hour field, and 36000000 is ten hours.
		String[] expected = { "0:00", "0:59", "1:00", "1:05", "59:59", "1:00:00", "1:00:05", "10:00:00" };
		int[] millis = { 999, 59999, 60000, 65000, 3599999, 3600000, 3605000, 36000000 };
		for (int i = 0; i < millis.length; i++)
			assertEquals(expected[i], TimeFormatter.format(millis[i]));
	}
}
