/*
 * Drives the track-info tasks as the screens do and records every callback result in one list,
 * which result() polls by idling the looper. AssetInfoTask reads the tag from an asset file
 * descriptor, and RemoteInfoTask reads it from a URL or a local path. MetadataTask fetches a
 * stream's status page and reports either a PlaylistContent or an error code. One StubServer on
 * port() serves the whole class: it is started before the first test and stopped after the last.
 * The last test instead points MetadataTask at a temporary server whose page has no status line.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Track info as the screens start it: the tag tasks with a TrackInfoCallback, MetadataTask with a LoadCallback. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private static StubServer server;
	/**
	 * Fixed when the class loads, so it matches the port that start() binds only while the
	 * stub.port property stays unchanged.
	 */
	private static final String HOST = "http://localhost:" + StubServer.port() + "/";

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * JUnit creates a new instance for every test, so this list starts empty each time.
	 */
	private final List<Object> results = new ArrayList<Object>();

	private final TrackInfoCallback trackInfo = new TrackInfoCallback() {
		@Override
		public void onTrackInfo(TrackInfo info) {
			results.add(info);
		}
	};

	private final MetadataTask.LoadCallback metadata = new MetadataTask.LoadCallback() {
		@Override
		public void onLoaded(PlaylistContent content) {
			results.add(content);
		}

		@Override
		public void onError(String message, int code) {
			// Only the code is stored, as an Integer; the last test compares it with -1.
			results.add(code);
		}
	};

	/** Waits for the task's one result, then for any second one. */
	private Object result() {
		for (int i = 0; i < 100 && results.isEmpty(); i++) {
			Host.idle();
		}
		// One extra idle after the first result gives a second callback time to arrive, so a task
		// that reports twice fails the size check.
		Host.idle();
		assertEquals(1, results.size());
		return results.get(0);
	}

	private static void assertTag(String title, String artist, String album, String year, Object result) {
		TrackInfo info = (TrackInfo) result;
		assertEquals(title, info.title);
		assertEquals(artist, info.artist);
		assertEquals(album, info.album);
		assertEquals(year, info.year);
	}

	@Test
	public void assetTrackTagReachesCallback() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		new AssetInfoTask(trackInfo).execute(context.getAssets().openFd("Audio276085/tone2.wav"));
		assertTag("Tone 2 (494 Hz)", "Placeholder tones", "Audio276085", "2024", result());
	}

	@Test
	public void remoteTrackTagIsReadFromServedFile() {
		new RemoteInfoTask(trackInfo).execute(HOST + "tone2.wav");
		assertTag("Stub tone two", "StubServer", "Stand-in tones", "2024", result());
	}

	@Test
	public void fileWithoutTagGivesEmptyFields() throws Exception {
		File file = File.createTempFile("untagged", ".wav");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// In 300 zero bytes the last 128 hold no "TAG" marker, so every field must come back
			// as an empty string.
			out.write(new byte[300]);
		}
		new RemoteInfoTask(trackInfo).execute(file.getPath());
		assertTag("", "", "", "", result());
	}

	@Test
	public void metadataTaskParsesTheServersStatusPage() throws Exception {
		// one listener on the live stream
		InputStream live = new URL(HOST + "live").openStream();
		try {
			// The server registers a listener before it sends headers, so once a byte is read this
			// connection is counted, and every listener figure on the page is 1.
			assertTrue(live.read() >= 0);
			new MetadataTask(metadata).execute(HOST + "live");
			PlaylistContent content = (PlaylistContent) result();
			assertEquals(1, content.status);
			assertEquals(1, content.currentListeners);
			assertEquals(1, content.uniqueListeners);
			assertEquals(1, content.peakListeners);
			// 32 and 64 follow from the server's MAX_LISTENERS and SAMPLE_RATE * 8 / 1000, that is
			// 8000 * 8 / 1000 = 64.
			assertEquals(32, content.maxListeners);
			assertEquals(64, content.bitrate);
			assertEquals("Stub tone three", content.getSongTitle());
		} finally {
			live.close();
		}
	}

	@Test
	public void metadataTaskReportsPageWithoutStatusLine() throws Exception {
		HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		other.createContext("/", exchange -> {
			byte[] page = "<html><body>It works!</body></html>".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		other.start();
		try {
			// The page lacks the comma-separated status line, which MetadataTask reports through
			// onError with code -1.
			new MetadataTask(metadata).execute("http://localhost:" + other.getAddress().getPort() + "/stream");
			assertEquals(-1, result());
		} finally {
			other.stop(0);
		}
	}
}
