/*
 * Tests AudioCacheService's download, delete, save/load and cancel jobs through the intents it
 * takes, against a JDK HttpServer on a loopback port. Each intent goes through
 * host.app.startService, and host.idle hands it to the single service instance that Host keeps.
 * Results are read from the latest broadcast with the matching action and from that instance's own
 * methods. The server offers three paths: a short audio body, an HTML page under an .mp3 name, and
 * a slow audio body that is still arriving when the test cancels it.
 */
package seven.smoothjazz.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio cache's jobs through AudioCacheService's intents, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefix for action, broadcast and extra names, e.g. P + "AudioCache.action.DOWNLOAD" and P +
	 * "extra.FROM_URI".
	 */
	private static final String P = "seven.smoothjazz.music.sh.";
	private static final byte[] SONG = "a few bytes of song".getBytes();
	private final Host host = new Host();
	/**
	 * This is the same instance Host routes started intents to, so direct calls see the state
	 * those intents set.
	 */
	private final AudioCacheService cache = host.service(AudioCacheService.class);
	/**
	 * A cached pool lets the slow handler run alongside other requests; stop() interrupts it with
	 * shutdownNow.
	 */
	private final ExecutorService handlers = Executors.newCachedThreadPool();
	private HttpServer server;

	@Before
	public void serve() throws IOException {
		// Port 0 lets the system choose a free port, which download() reads back through
		// getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", x -> reply(x, "audio/mpeg", SONG, 1));
		server.createContext("/page.mp3", x -> reply(x, "text/html; charset=utf-8", "<p>".getBytes(), 1));
		// Trickles for about ten seconds: still in progress when the test cancels it.
		server.createContext("/long.mp3", x -> reply(x, "audio/mpeg", new byte[1024], 1000));
		server.setExecutor(handlers);
		server.start();
	}

	@After
	public void stop() {
		// stop(0) returns without waiting for exchanges, and shutdownNow interrupts a handler
		// still sleeping in reply().
		server.stop(0);
		handlers.shutdownNow();
	}

	private static void reply(HttpExchange x, String type, byte[] body, int times) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		// The declared length is the whole body repeated, computed in long: /long.mp3 gives 1024 ×
		// 1000 = 1,024,000 bytes, sent as 1000 chunks with 10 ms sleeps.
		x.sendResponseHeaders(200, (long) body.length * times);
		try (OutputStream out = x.getResponseBody()) {
			for (int i = 0; i < times; i++) {
				out.write(body);
				out.flush();
				// Only multi-chunk bodies pause, so /song.mp3 and /page.mp3 are answered at once.
				if (times > 1)
					Thread.sleep(10);
			}
		} catch (InterruptedException e) {
			// By the time the catch runs, the response stream has been closed with fewer bytes
			// than declared; the interrupt flag is restored for the pool.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The explicit AudioCacheService component is what lets Host find the service class from the
	 * started intent.
	 */
	private Intent intent(String action, String extra, String value) {
		return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(P + "extra." + extra, value);
	}

	private void send(Intent intent) {
		host.app.startService(intent);
		host.idle();
	}

	private String download(String path) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		// AUTOPLAY is set so the test can check that the DOWNLOADED broadcast carries it back.
		send(intent("DOWNLOAD", "FROM_URI", url).putExtra(P + "extra.AUTOPLAY", true));
		return url;
	}

	private String extra(String broadcast, String extra) {
		// host.broadcast returns the most recent broadcast with that action, or null, which would
		// throw here.
		return host.broadcast(P + "AudioCache.broadcast." + broadcast).getStringExtra(P + "extra." + extra);
	}

	@Test
	public void downloadCachesTheFileOnce() throws IOException {
		String url = download("/song.mp3");
		File file = new File(extra("DOWNLOADED", "TO_PATH"));
		assertEquals(url, extra("DOWNLOADED", "FROM_URI"));
		assertTrue(host.broadcast(P + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
		assertTrue(file.getPath().startsWith(host.app.getCacheDir().getPath()));
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
		assertTrue(cache.isCached(url));
		assertEquals(CacheStatus.DOWNLOADED, cache.getStatus(url));

		// A second download of the same URL answers ALREADY_IN_CACHE with the same path instead of
		// fetching again.
		download("/song.mp3");
		assertEquals(file.getPath(), extra("ALREADY_IN_CACHE", "TO_PATH"));
	}

	@Test
	public void htmlReplyEndsInError() {
		String url = download("/page.mp3");
		// An HTML content type makes the download fail; the ERROR broadcast's FILE extra names the
		// type, and no file is left at the cache path.
		assertTrue(extra("ERROR", "FILE").contains("text/html"));
		assertEquals(CacheStatus.ERROR, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String url = download("/song.mp3");
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());

		send(intent("DELETE", "FROM_URI", url));
		assertFalse(file.exists());
		assertFalse(cache.isCached(url));
		assertEquals(url, extra("DELETED", "FROM_URI"));
	}

	@Test
	public void savedCacheComesBackInANewService() {
		// b.dat is saved with only the song; a.dat is saved after the page's failed download, so
		// it holds both entries.
		String song = download("/song.mp3");
		send(intent("SAVE_CACHE", "FILENAME", "b.dat"));
		String page = download("/page.mp3");
		send(intent("SAVE_CACHE", "FILENAME", "a.dat"));
		assertEquals("a.dat", extra("SAVED", "FILENAME"));

		// This second service is built outside Host, so intents started by the app still reach the
		// old one; LOAD_CACHE is therefore handed straight to its onStartCommand. Broadcasts are
		// app-wide, so extra() still sees its LOADED.
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.onStartCommand(intent("LOAD_CACHE", "FILENAME", "a.dat"), 0, 1);
		host.idle();
		assertEquals("a.dat", extra("LOADED", "FILENAME"));
		assertTrue(fresh.isCached(song));
		assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(song));
		assertEquals(cache.getFilePath(song), fresh.getFilePath(song));
		// The ERROR status survives a save and load, not only DOWNLOADED.
		assertEquals(CacheStatus.ERROR, fresh.getStatus(page));

		// Another file: the current one is saved first (with READY), then the other is loaded.
		fresh.setStatus(song, CacheStatus.READY);
		fresh.queueLoad("b.dat");
		host.idle();
		assertEquals("b.dat", extra("LOADED", "FILENAME"));
		assertEquals(CacheStatus.DOWNLOADED, fresh.getStatus(song));
		// b.dat was saved before the page was requested, so after loading it the page has no entry
		// at all.
		assertFalse(fresh.contains(page));

		fresh.queueLoad("a.dat");
		host.idle();
		// READY, set just before switching to b.dat, was written into a.dat on the way out, and
		// the page's ERROR entry is still there.
		assertEquals(CacheStatus.READY, fresh.getStatus(song));
		assertEquals(CacheStatus.ERROR, fresh.getStatus(page));
	}

	@Test
	public void cancelStopsADownloadInProgress() {
		IntentFilter downloading = new IntentFilter(P + "AudioCache.broadcast.DOWNLOADING");
		downloading.addCategory(Intent.CATEGORY_DEFAULT);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Cancels from the broadcast itself, while /long.mp3 is still trickling, so the
				// download is stopped mid-transfer.
				cache.cancelDownload(intent.getStringExtra(P + "extra.FROM_URI"));
			}
		}, downloading, Context.RECEIVER_NOT_EXPORTED);

		String url = download("/long.mp3");
		// The cancel is announced under the FileDownloader broadcast prefix, not AudioCache; its
		// partial file is removed and the status is CANCELLED.
		assertNotNull(host.broadcast(P + "FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheStatus.CANCELLED, cache.getStatus(url));
		assertFalse(cache.isCached(url));
		assertFalse(new File(cache.getFilePath(url)).exists());
	}
}
