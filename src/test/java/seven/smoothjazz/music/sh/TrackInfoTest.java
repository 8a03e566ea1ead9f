/*
 * Checks the dialogs and actions reached from the screen's menus and list rows: track info for a
 * bundled file, a missing file and a live stream, the about box, sharing, the go-to-current toast,
 * the ringtone service and bitmap sample sizing. Track info runs through a long press that shows a
 * progress dialog first, then the info dialog once loading ends. The live-stream test serves one
 * ICY response from a local socket on its own thread. The ringtone test starts SetRingtoneService
 * directly and reads the result back from the media store.
 */
package seven.smoothjazz.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static final String RINGTONE = "seven.smoothjazz.music.sh.SetRingtoneService.";
	private final Host host = new Host();
	/**
	 * Filled by the server thread with the request headers, one per line; read only after that
	 * thread is joined.
	 */
	private String request = "";

	/** The text of a visible view of the dialog, null when hidden. */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// Returning null for GONE or INVISIBLE lets a test assert that a field is hidden with
		// assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Shows track info on the only track of a playlist in the bundled folder. */
	private Audio44509 trackInfo(Audio44509 activity, AudioItem item) {
		// Only the folder is taken from the screen's playlist, so asset paths still resolve; the
		// single item becomes row 0, which the long press targets.
		Playlist playlist = new Playlist(activity.playlist.getFolder(), null, null, null);
		playlist.setItems(Arrays.asList(item));
		activity.playlist = playlist;
		assertTrue(host.longPress(0, "track info"));
		return activity;
	}

	@Test
	public void trackInfoOfBundledTrackAndMissingAsset() {
		Audio44509 activity = host.launch();
		AudioItem track = activity.playlist.getItem(0);
		assertTrue(host.longPress(0, "track info"));
		assertTrue(ShadowDialog.getShownDialogs().get(1) instanceof ProgressDialog);	// after the context menu
		AlertDialog info = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing() && activity.showingTrackInfo);
		// Once the info dialog shows, the progress dialog has been dismissed.
		assertFalse(ShadowDialog.getShownDialogs().get(1).isShowing());
		assertEquals(track.getTitle(), text(info, R.id.title_text));
		assertEquals(track.getDescription(), text(info, R.id.description_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
		// The positive button closes the dialog and clears the showingTrackInfo flag.
		assertFalse(info.isShowing() || activity.showingTrackInfo);

		// Robolectric prepares a managed dialog only when it first creates it: a new screen for the next one
		activity = trackInfo(host.relaunch(), new AudioItem("Gone", null, null, null, "missing.ogg", null, TrackType.AUDIO_FILE));
		// A missing asset ends in a toast naming the track, while the progress dialog closes and
		// no info dialog appears.
		assertEquals(activity.getString(R.string.unable_to_get_track_info, "Gone"), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing() || activity.showingTrackInfo);
	}

	@Test
	public void trackInfoOfLiveStream() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback with a backlog of one for the
		// single connection.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Thread thread = new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					// Reads headers up to the blank line that ends them, where readLine returns an
					// empty string.
					for (String line; (line = in.readLine()) != null && line.length() > 0; )
						request += line + "\n";
					OutputStream out = socket.getOutputStream();
					// icy-metaint: 16 tells the client that a metadata block follows every 16
					// bytes of audio.
					out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Smooth FM\r\n"
							+ "icy-genre: Jazz\r\nicy-br: 128\r\nicy-metaint: 16\r\n\r\n").getBytes("UTF-8"));
					out.write(new byte[16]);
					// The ICY length byte counts 16-byte blocks, so 2 announces 32 bytes of
					// metadata.
					out.write(2);
					// copyOf pads the title with zero bytes to the full 32.
					out.write(Arrays.copyOf("StreamTitle='Blue Note';".getBytes("UTF-8"), 32));
				} catch (Exception e) {
					// An exception here ends only this thread; the test sees it as missing request
					// text or a wrong dialog.
					throw new IllegalStateException(e);
				}
			});
			thread.start();
			trackInfo(host.launch(), new AudioItem("Smooth Radio", null, null, null,
					"http://127.0.0.1:" + server.getLocalPort() + "/", "Jazz all day", TrackType.LIVE_STREAM));
			// Waits up to ten seconds for the server to finish; once it has, its writes to request
			// are visible here.
			thread.join(10000);
		}
		// HTTP header names are case-insensitive, so the client's metadata request is matched in
		// lowercase.
		assertTrue(request.toLowerCase().contains("icy-metadata: 1"));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The stream's title replaces the item's own title in the dialog.
		assertEquals("Blue Note", text(info, R.id.title_text));
		// The name, genre and bitrate headers fill the SHOUTcast field, one per line, with kbps
		// after the bitrate.
		assertEquals("Smooth FM\nJazz\n128 kbps", text(info, R.id.shoutcast_text));
		assertEquals("Jazz all day", text(info, R.id.description_text));
	}

	@Test
	public void aboutDialog() {
		Audio44509 activity = host.launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		host.idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("About Smooth Jazz Music", shadowOf(about).getTitle().toString());
		assertEquals("Version 4.0.11", text(about, R.id.app_version));
		assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
	}

	@Test
	public void shareFromOptionsAndRow() {
		Audio44509 activity = host.launch();
		shadowOf(activity).clickMenuItem(R.id.share);
		host.idle();
		// The share click starts a SEND activity directly, read back from Robolectric's record of
		// started activities.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Smooth Jazz Music", sent.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(host.longPress(1, "ringtone"));	// the row's menu leaves out what the app's flags do not allow
		assertTrue(host.longPress(1, "share"));
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// Sharing from a row names that row's track instead of the app.
		assertEquals("Listening to " + activity.playlist.getItem(1).getTitle(), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void gotoCurrentTrackToast() {
		Audio44509 activity = host.launch();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		host.idle();
		// Right after launch nothing is current, so the menu item only shows a toast.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setRingtoneService() throws Exception {
		Audio44509 activity = host.launch();
		AudioItem track = activity.playlist.getItem(0);
		// Shared extras for both runs; each start copies this intent and adds its own item.
		Intent intent = new Intent(host.app, SetRingtoneService.class)
				.putExtra(RINGTONE + "AUDIO_FOLDER", activity.playlist.getFolder())
				.putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		host.app.startService(new Intent(intent).putExtra(RINGTONE + "AUDIO_ITEM", track));
		host.idle();
		assertNotNull(host.broadcast(RINGTONE + "RINGTONE_SET"));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		ContentResolver resolver = host.app.getContentResolver();
		try (Cursor row = resolver.query(uri, new String[] { MediaStore.Audio.Media.IS_NOTIFICATION,
				MediaStore.Audio.Media.IS_RINGTONE, MediaStore.MediaColumns.TITLE }, null, null, null);
				InputStream copy = resolver.openInputStream(uri);
				InputStream asset = host.app.getAssets().open(activity.playlist.getFolder() + "/" + track.getUri())) {
			// TYPE_NOTIFICATION marks the new media row as a notification and not a ringtone, and
			// the row is titled after the track.
			assertTrue(row.moveToFirst() && row.getInt(0) == 1 && row.getInt(1) == 0);
			assertEquals(track.getTitle(), row.getString(2));
			// The stored sound must equal the asset byte for byte.
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
		assertNull(host.broadcast(RINGTONE + "ERROR"));

		host.app.startService(new Intent(intent).putExtra(RINGTONE + "AUDIO_ITEM",
				new AudioItem("Gone", null, null, null, "missing.ogg", null, TrackType.AUDIO_FILE)));
		host.idle();
		// A missing asset ends in ERROR instead of RINGTONE_SET.
		assertNotNull(host.broadcast(RINGTONE + "ERROR"));
	}

	@Test
	public void inSampleSizeHalvesWhileBothSidesStayAtLeastRequested() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Each row is width, height and the expected sample size for a 1024 by 1024 request: 2048
		// halves once to 1024; 4100 halves twice to 1025, since a third halving drops below 1024;
		// 4096 by 1000 and 2047 by 4096 stay at 1 because one side is already under 1024 or would
		// fall under it (2047/2 < 1024).
		int[][] cases = { { 2048, 2048, 2 }, { 1000, 800, 1 }, { 4100, 4100, 4 }, { 4096, 1000, 1 }, { 2047, 4096, 1 } };
		for (int[] c : cases) {
			options.outWidth = c[0];
			options.outHeight = c[1];
			assertEquals(c[2], BitmapUtils.calculateInSampleSize(options, 1024, 1024));
		}
	}
}
