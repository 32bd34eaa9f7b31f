/*
 * Tests AudioCacheService in Robolectric against one local StubServer that is started once for the
 * whole class. Requests reach the service either as DOWNLOAD and DELETE start intents or as direct
 * calls on the bound instance. Host.OwnServices delivers both through the main looper, so every
 * outcome is polled with Host.await. Results are read from the item state and from the
 * application's recorded broadcasts, matched by action and one extra.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.evlanex.kicaumasterburungmantenan.CacheItem.CacheItemState;
import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

/** The audio cache as the screens use it: bound, and by its DOWNLOAD / DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The prefix shared by the service's action, broadcast and extra names.
	 */
	private static final String P = "com.evlanex.kicaumasterburungmantenan.";
	private static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static String url(String path) {
		// Builds an absolute http URL on whatever port the stub server listens on.
		return "http://localhost:" + StubServer.port() + path;
	}

	private static AudioCacheService bind() throws Exception {
		return bind(AudioCacheService.class);
	}

	private static <T> T bind(final Class<T> type) throws Exception {
		// A one-slot array, so the anonymous connection can hand the service out of its callback.
		final Object[] bound = new Object[1];
		Context app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, type), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The binder exposes the service through serviceReference, which lets the test
				// call its methods directly.
				bound[0] = ((ServiceBinder<?>) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback is posted to the main looper, so bound[0] is set only once await
		// idles it.
		Host.await(() -> bound[0] != null);
		return type.cast(bound[0]);
	}

	private static void send(String action, String uri) {
		Context app = RuntimeEnvironment.getApplication();
		// Builds the action from the prefix, so "DOWNLOAD" becomes ...AudioCache.action.DOWNLOAD,
		// and puts the URI in the FROM_URI extra.
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri));
	}

	/** The last AudioCache broadcast of that name whose extra (FROM_URI, FILE or FILENAME) has that value. */
	private static Intent broadcast(String name, String extra, String value) {
		Intent found = null;
		// Scans every broadcast of the test without stopping, so a later match replaces an earlier
		// one; null means none matched.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if ((P + "AudioCache.broadcast." + name).equals(intent.getAction()) && value.equals(intent.getStringExtra(P + "extra." + extra))) {
				found = intent;
			}
		}
		return found;
	}

	@Test
	public void downloadCachesTheServedFileOnceAndDeleteRemovesIt() throws Exception {
		final AudioCacheService cache = bind();
		final String uri = url("/tone1.wav");
		send("DOWNLOAD", uri);
		Host.await(() -> cache.getState(uri) == CacheItemState.DOWNLOADED);
		File file = new File(cache.getPath(uri));
		assertTrue(cache.isCached(uri));
		try (InputStream served = new URL(uri).openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
		assertNotNull(broadcast("DOWNLOADED", "FROM_URI", uri));

		// A second download of an already cached URI still returns true. Its ALREADY_IN_CACHE
		// answer carries the cached file's path and AUTOPLAY true, matching the true passed here.
		assertTrue(cache.download(uri, false, true));
		Intent again = broadcast("ALREADY_IN_CACHE", "FROM_URI", uri);
		assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));
		assertTrue(again.getBooleanExtra(P + "extra.AUTOPLAY", false));

		send("DELETE", uri);
		// Deletion is asynchronous too; once isCached turns false, the file must also be gone from
		// disk.
		Host.await(() -> !cache.isCached(uri));
		assertFalse(file.exists());
		assertNotNull(broadcast("DELETED", "FROM_URI", uri));
	}

	@Test
	public void cancelDuringADownloadEndsCancelled() throws Exception {
		final AudioCacheService cache = bind();
		// The test waits for /live to reach DOWNLOADING before cancelling, then for CANCELLED, and
		// expects no file left behind.
		final String uri = url("/live");
		assertTrue(cache.download(uri, false, false));
		Host.await(() -> cache.getState(uri) == CacheItemState.DOWNLOADING);
		cache.cancelDownload(uri);
		Host.await(() -> cache.getState(uri) == CacheItemState.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void anHtmlAnswerOrADeadServerEndsInError() throws Exception {
		final AudioCacheService cache = bind();
		int deadPort;
		// Port 0 lets the system choose a free port. Closing the socket at once leaves a port
		// nothing listens on, which gives the dead-server case.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		for (final String uri : new String[] { url("/7.html"), "http://localhost:" + deadPort + "/tone1.wav" }) {
			assertTrue(cache.download(uri, false, false));
			// The URI is the timeout message, so a hang names which of the two cases stuck.
			Host.await(() -> cache.getState(uri) == CacheItemState.ERROR, uri);
			assertFalse(cache.isCached(uri));
			assertFalse(new File(cache.getPath(uri)).exists());
			// Error broadcasts carry the URI in FILE rather than FROM_URI, and their message must
			// not be empty.
			assertFalse(broadcast("ERROR", "FILE", uri).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
		}
	}

	@Test
	public void requestFileSavesTheIndexAndANewServiceLoadsItBack() throws Exception {
		final AudioCacheService cache = bind();
		final String uri = url("/tone2.wav");
		// The switch to first.dat is confirmed by a LOADED broadcast naming it, and the URI is not
		// yet in that index.
		cache.requestFile("first.dat");
		Host.await(() -> broadcast("LOADED", "FILENAME", "first.dat") != null);
		assertFalse(cache.contains(uri));

		// Sets every field the index should round-trip: path, cached flag, size with state, and
		// progress.
		cache.setPath(uri, "/cache/tone2.wav");
		cache.setCached(uri, true);
		cache.updateItem(uri, 8172, CacheItemState.QUEUED);
		cache.setProgress(uri, 1500);
		// Switching files saves first.dat, which yields SAVED, and loads second.dat, where the URI
		// is absent.
		cache.requestFile("second.dat");
		Host.await(() -> broadcast("LOADED", "FILENAME", "second.dat") != null);
		assertNotNull(broadcast("SAVED", "FILENAME", "first.dat"));
		assertFalse(cache.contains(uri));

		// A fresh instance built outside the binding shows that the values come back from the
		// saved file, not from memory.
		final AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.requestFile("first.dat");
		Host.await(() -> next.contains(uri));
		CacheItem item = next.getItem(uri);
		assertEquals("/cache/tone2.wav", item.path);
		assertTrue(item.cached);
		assertEquals(CacheItemState.QUEUED, item.state);
		assertEquals(8172, item.size);
		assertEquals(1500, item.progress);
	}

	@Test
	public void downloadAndPlayPlaysTheTrackFromItsCachedFile() throws Exception {
		final AudioService player = bind(AudioService.class);
		final AudioCacheService cache = bind();
		final String uri = url("/tone2.wav");
		// A two-track playlist whose second track is the URI about to be downloaded.
		player.setPlaylist(new Playlist.PlaylistExpander("Audio276085/cached", "Cached").addTracks(new String[] { url("/tone1.wav"), uri },
				new String[] { "One", "Two" }, new String[] { "", "" }, new String[] { "AUDIO_FILE", "AUDIO_FILE" }).build());
		// Downloading with autoplay makes the bound player start that track, and it plays from the
		// cached file, since isStreaming is false.
		assertTrue(cache.download(uri, false, true));
		Host.await(() -> player.isPlaying());
		assertEquals(uri, player.getCurrentItem().uri);
		assertFalse(player.isStreaming());
	}
}
