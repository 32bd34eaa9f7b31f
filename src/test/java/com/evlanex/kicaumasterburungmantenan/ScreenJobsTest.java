/*
 * Shared tests for the four playlist screens. A subclass passes its launcher entry and supplies
 * status and busy for its own manager. Each test opens that screen through ScreenHost with
 * StubServer up, works it as a user would, and checks the player, the cache, the kept modes or the
 * saved file. stopServer, serve and stall can take over the server's port. serverDown closes
 * whatever is left, then waits until the manager is idle.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs the four playlist screens share, each run on the screen the launcher's entry opens, with
 * the stand-in server up. A subclass names its screen and keeps the checks only its screen needs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenJobsTest {
	/**
	 * Row positions in the expanded playlist every screen shows: an asset track, the first remote
	 * file and the live stream; ROWS is the count open waits for.
	 */
	static final int ROWS = 7, ASSET = 0, REMOTE = 3, STREAM = 4;
	/**
	 * Built from StubServer.port, so the expected URIs follow the same port that the server, serve
	 * and stall bind.
	 */
	static final String HOST = "http://localhost:" + StubServer.port() + "/", REMOTE_URI = HOST + "tone1.wav";
	final int entry;
	final String name;
	StubServer server;
	/** Hosts a test puts in the server's place or beside it; @After drops whatever is left. */
	HttpServer other;
	/**
	 * Bound by stall on the server's port; closed by unstall or by serverDown.
	 */
	ServerSocket stalled;

	ScreenJobsTest(int entry) {
		this.entry = entry;
		// A subclass named XTest gives X, the prefix of the saved file name and the album expected
		// in the track info.
		this.name = getClass().getSimpleName().replace("Test", "");
	}

	/** The screen's manager's stored playlist status. */
	abstract PlaylistStatus status(ContextWrapper screen);

	@Before
	public void serverUp() throws Exception {
		server = StubServer.start();
	}

	/** Whether the screen's manager still loads, expands or saves. */
	abstract boolean busy(ContextWrapper app);

	@After
	public void serverDown() throws Exception {
		// Each one is null when its test never created it or already released it.
		if (other != null) {
			other.stop(0);
		}
		if (stalled != null) {
			stalled.close();
		}
		if (server != null) {
			server.stop();
		}
		// no manager work outlives the test (a late broadcast or status write would reach the next test)
		ContextWrapper app = RuntimeEnvironment.getApplication();
		Host.await(() -> !busy(app));
	}

	ActivityController<? extends Activity> open() throws ClassNotFoundException {
		// Waits for all seven rows, so every test starts with the expanded playlist shown.
		return ScreenHost.openWithRows(entry, ROWS);
	}

	@Test
	public void firstOpenExpandsAndSavesTheListNextOpenLoadsTheFile() throws Exception {
		ActivityController<? extends Activity> first = open();
		PlaylistAdapter rows = adapter(first.get());
		assertEquals("Tone 1", rows.getItem(ASSET).title);
		assertEquals(REMOTE_URI, rows.getItem(REMOTE).uri);
		assertEquals(HOST + "live", rows.getItem(STREAM).uri);
		assertEquals(HOST + "tone2.wav", rows.getItem(5).uri);
		assertEquals(HOST + "tone3.wav", rows.getItem(6).uri);
		assertEquals("Stub tone three", rows.getItem(6).title);
		// Saving follows expansion, so the file may not exist yet when the rows show; hence the
		// wait.
		File saved = first.get().getFileStreamPath(name + "_playlist.json");
		Host.await(saved::exists);
		// The first screen is torn down completely before the second one opens.
		first.pause().stop().destroy();
		Host.idle();

		// with the host down, only the saved file still holds the m3u's two entries
		stopServer();
		assertEquals("Stub tone three", adapter(open().get()).getItem(6).title);
	}

	@Test
	public void aTappedRowPlaysAndTheTransportButtonsDriveIt() throws Exception {
		ActivityController<? extends Activity> controller = open();
		Activity screen = controller.get();
		AudioService service = ScreenHost.service(screen, AudioService.class);
		play(screen, ASSET, "Tone 1");
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		// Progress 500 below is expected to move the service to position 500.
		assertEquals(1000, seekBar.getMax());
		assertEquals("0:01", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// Calls the listener directly with fromUser true, as a drag would report it, rather than
		// setting the progress.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		Host.idle();
		assertEquals(500, service.getCurrentPosition());

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Four 300 ms steps of the main looper while paused must see both visibilities of the
		// current time.
		assertEquals("the paused time blinks", 2, timeVisibilities(screen, 4, 300).size());
		controller.pause().stop();
		// With the activity stopped, two 500 ms steps see only one visibility.
		assertEquals("a stopped screen does not blink", 1, timeVisibilities(screen, 2, 500).size());
		controller.start().resume();
		Host.idle();
		assertEquals("it blinks again on return", 2, timeVisibilities(screen, 2, 500).size());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		click(screen, R.id.next);
		// next and prev change the track asynchronously, so the title is awaited rather than read
		// at once.
		Host.await(() -> text(screen, R.id.track_title).equals("Tone 2"));
		click(screen, R.id.prev);
		Host.await(() -> text(screen, R.id.track_title).equals("Tone 1"));
		click(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	/** The current time's visibilities seen after each of ticks steps of millis ms. */
	static Set<Integer> timeVisibilities(Activity screen, int ticks, long millis) {
		// A set, so its size counts distinct visibilities: 1 means steady, 2 means the time
		// toggled.
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < ticks; i++) {
			// Advances the paused main looper's clock by millis, running whatever was posted up to
			// then.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
			seen.add(screen.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void theLiveStreamPlaysOnWithNoLengthUntilStopped() throws Exception {
		Activity screen = open().get();
		AudioService service = ScreenHost.service(screen, AudioService.class);
		ScreenHost.row(screen, STREAM).performClick();
		Host.await(service::isPlaying);
		// Lets 1.5 s of looper time pass, then checks that playback goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Host.idle();
		assertTrue(service.isPlaying());
		assertEquals(HOST + "live", service.getCurrentItem().uri);
		// A stream has no length, so the total time reads 0:00.
		assertEquals("0:00", text(screen, R.id.time_total));
		click(screen, R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAndShown() throws Exception {
		Activity screen = open().get();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		// The filter while shuffle is off, the baseline the later checks compare with.
		Object off = shuffle.getColorFilter();

		click(screen, R.id.indicator_shuffle);
		assertEquals("SHUFFLE", modes(screen).getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertNotEquals(off, shuffle.getColorFilter());
		ScreenHost.menu(screen, R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", modes(screen).getString("PLAYLIST_MODE", null));
		assertEquals(off, shuffle.getColorFilter());

		click(screen, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", modes(screen).getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ScreenHost.menu(screen, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes(screen).getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ScreenHost.service(screen, AudioService.class).getRepeatMode());

		// a new screen shows the kept modes in its menu
		Activity again = open().get();
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		// Prepared by hand so the checked state reflects the kept modes.
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void optionsMenuSharesGoesToTheTrackStopsAndRefreshes() throws Exception {
		Activity screen = open().get();
		play(screen, ASSET, "Tone 1");
		ScreenHost.menu(screen, R.id.share);
		assertEquals(screen.getString(R.string.listening_to, "Tone 1"), sent(screen));
		ScreenHost.menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		ScreenHost.menu(screen, R.id.stop);
		assertTrue(ScreenHost.service(screen, AudioService.class).isStopped());
		play(screen, REMOTE, "Remote tone");
		ScreenHost.menu(screen, R.id.share);
		assertEquals("a remote track's address is shared with it", screen.getString(R.string.listening_to, "Remote tone") + " " + REMOTE_URI, sent(screen));

		MenuItem refresh = refreshItem(screen);
		// Clicked without Host.idle, so the spinner can be seen right after the click.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull("spinning", refresh.getActionView());
		// The action view is cleared once the refresh ends; then the status is SAVED and the list
		// has its seven rows again.
		Host.await(() -> refresh.getActionView() == null);
		assertEquals(PlaylistStatus.SAVED, status(screen));
		ScreenHost.awaitRows(screen, ROWS);
	}

	/** What the track info's title starts with for the asset and the remote file. */
	String[] titles = { "Tone 1", "Remote tone" };

	/** The track info of the asset and of the remote file: their tags, by default. */
	void checkInfo(Activity screen) {
		// Picking group 6 is expected to show the dialog that close then dismisses as id 2.
		ScreenHost.pick(screen, ASSET, 6);
		assertTrue(text(info(), R.id.title_text), text(info(), R.id.title_text).startsWith(titles[0]));
		assertEquals("Placeholder tones", text(info(), R.id.artist_text));
		// The album line shows the screen's name.
		assertEquals(name, text(info(), R.id.album_text));
		ScreenHost.close(screen, 2);
		ScreenHost.pick(screen, REMOTE, 6);
		assertTrue(text(info(), R.id.title_text), text(info(), R.id.title_text).startsWith(titles[1]));
		assertEquals("StubServer", text(info(), R.id.artist_text));
		ScreenHost.close(screen, 2);
	}

	@Test
	public void trackInfoShowsTheEntryAndStreamStatusAndForgetsABadStatusPage() throws Exception {
		Activity screen = open().get();
		checkInfo(screen);
		ScreenHost.pick(screen, STREAM, 6);
		// The stream's info text starts with the online status and contains the bitrate 64.
		assertTrue(text(info(), R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(text(info(), R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 64)));
		assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
		ScreenHost.close(screen, 2);

		AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port, so this host runs beside StubServer instead of
		// replacing it.
		other = serve(0, exchange -> {
			asked.incrementAndGet();
			// Every request gets the 7-byte body "off air"; the screen is expected to hide its
			// stream-status line for this answer.
			exchange.sendResponseHeaders(200, 7);
			exchange.getResponseBody().write("off air".getBytes());
			exchange.close();
		});
		// The adapter's item is edited in place, so the stream row now points at this host.
		adapter(screen).getItem(STREAM).uri = "http://localhost:" + other.getAddress().getPort() + "/live";
		// The info is opened twice; the count check below proves the second open did not ask the
		// host again.
		for (int i = 0; i < 2; i++) {
			ScreenHost.pick(screen, STREAM, 6);
			assertEquals("Live stream", text(info(), R.id.title_text));
			assertEquals(View.GONE, info().findViewById(R.id.shoutcast_text).getVisibility());
			ScreenHost.close(screen, 2);
		}
		assertEquals("asked once", 1, asked.get());
	}

	@Test
	public void contextShareAndSoundsGoThroughThePermissionFlowWithItsRefusals() throws Exception {
		Host.mountMedia();
		Activity screen = open().get();
		ScreenHost.pick(screen, ASSET, 4);
		assertEquals(screen.getString(R.string.listening_to, "Tone 1"), sent(screen));

		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is denied first, so picking group 1 leads through the dialog to
		// the system settings screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		ScreenHost.pick(screen, ASSET, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Access is allowed before the result arrives; the screen then asks for the storage
		// permission with request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant is set on the shadow and the callback invoked by hand; the default ringtone is
		// then awaited.
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		ScreenHost.pick(screen, STREAM, 2);
		// The live stream is refused for group 2, with a message naming the notification sound.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		// With storage unmounted, group 3 is refused and no alarm sound is set.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ScreenHost.pick(screen, ASSET, 3);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
		// Group 1 is offered while the phone has telephony and drops out once the phone type is
		// none.
		assertNotNull(ScreenHost.contextItem(screen, ASSET, 1));
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull("no ringtone without telephony", ScreenHost.contextItem(screen, ASSET, 1));
	}

	@Test
	public void cacheEntriesDownloadCancelPlayFromTheCacheRewindAndDelete() throws Exception {
		Activity screen = open().get();
		AudioCacheService cache = ScreenHost.service(screen, AudioCacheService.class);
		AudioService player = ScreenHost.service(screen, AudioService.class);
		// the screen's cache index is loaded first (a later load replaces the entries)
		Host.await(() -> shadowOf(screen.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.LOADED".equals(i.getAction())));
		// a host that sends the file a few bytes at a time, so the download can be cancelled
		stopServer();
		// Takes StubServer's port, so REMOTE_URI now reaches this host. It sends 200 chunks of 45
		// bytes, 9000 bytes in all, one every 50 ms: about 10 s for the whole file.
		other = serve(StubServer.port(), exchange -> {
			exchange.sendResponseHeaders(200, 9000);
			try {
				for (int i = 0; i < 200; i++) {
					exchange.getResponseBody().write(new byte[45]);
					exchange.getResponseBody().flush();
					Thread.sleep(50);
				}
			} catch (Exception e) {
				// the download went away
			}
			exchange.close();
		});
		// Picking group 12 starts a download, awaited as DOWNLOADING; group 13 then ends it as
		// CANCELLED while the slow host is still sending.
		ScreenHost.pick(screen, REMOTE, 12);
		Host.await(() -> cache.getState(REMOTE_URI) == CacheItem.CacheItemState.DOWNLOADING);
		ScreenHost.pick(screen, REMOTE, 13);
		Host.await(() -> cache.getState(REMOTE_URI) == CacheItem.CacheItemState.CANCELLED);
		// StubServer comes back on its port for the full download.
		other.stop(0);
		other = null;
		server = StubServer.start();

		ScreenHost.pick(screen, REMOTE, 12);
		Host.await(() -> cache.isCached(REMOTE_URI));
		File file = new File(cache.getPath(REMOTE_URI));
		assertTrue(file.exists());
		ScreenHost.pick(screen, REMOTE, 13);
		// Group 13 leaves a finished file in the cache.
		assertTrue("a cached file is kept", cache.isCached(REMOTE_URI));
		ScreenHost.pick(screen, REMOTE, 14);
		Host.await(() -> player.isPlaying() && REMOTE_URI.equals(player.getCurrentItem().uri));
		// Group 14 plays from the cache, so the player is not streaming.
		assertFalse("plays the cached file", player.isStreaming());

		// After 300 ms of looper time the position has reached 300; group 18 brings it back below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(player.getCurrentPosition() >= 300);
		ScreenHost.pick(screen, REMOTE, 18);
		assertTrue("rewound", player.getCurrentPosition() < 300);
		// Playback is stopped before group 19 removes the cached entry; the entry and the file are
		// awaited gone.
		click(screen, R.id.stop);
		ScreenHost.pick(screen, REMOTE, 19);
		Host.await(() -> !cache.isCached(REMOTE_URI) && !file.exists());

		// Group 11 downloads and plays in one step, with the remote row as the current index.
		ScreenHost.pick(screen, REMOTE, 11);
		Host.await(() -> cache.isCached(REMOTE_URI) && player.isPlaying());
		assertEquals(REMOTE, player.getPlaylist().getCurrentIndex());
		assertFalse("plays the downloaded file", player.isStreaming());
		ScreenHost.pick(screen, REMOTE, 13);
		// While that file plays, group 13 leaves its state at PLAYING.
		assertEquals(CacheItem.CacheItemState.PLAYING, cache.getState(REMOTE_URI));
	}

	/**
	 * The 300dp height keeps the seven rows from fitting, so scrolling to row 3 leaves a first
	 * whole row above 0.
	 */
	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void rotationKeepsListPositionTrackInfoAndRefreshAndUpReturnsToTheLauncher() throws Exception {
		ActivityController<? extends Activity> controller = open();
		ScreenHost.pick(controller.get(), ASSET, 6);
		String title = text(info(), R.id.title_text);
		assertTrue(title.startsWith(titles[0]));
		// The server is stalled so the refresh is still running when the screen is recreated.
		stall();
		ScreenHost.menu(controller.get(), R.id.refresh);
		int first = scrollTo(controller.get(), 3);
		assertTrue(first > 0);

		controller.recreate();
		Activity screen = controller.get();
		Host.idle();
		// The recreated screen still shows the spinner and the same track info title.
		assertNotNull("still spinning", refreshItem(screen).getActionView());
		assertEquals(title, text(info(), R.id.title_text));
		unstall();
		// After unstall the refresh finishes; the list is read without scrolling and must start at
		// the same first row.
		Host.await(() -> refreshItem(screen).getActionView() == null && adapter(screen) != null);
		assertEquals(first, scrollTo(screen, -1));

		// Home starts Dashboard and finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	void stopServer() {
		// Cleared so serverDown skips it; a caller that needs it again starts a new one.
		server.stop();
		server = null;
	}

	static PlaylistAdapter adapter(Activity screen) {
		return (PlaylistAdapter) ScreenHost.list(screen).getAdapter();
	}

	static void play(Activity screen, int position, String title) {
		ScreenHost.row(screen, position).performClick();
		Host.await(() -> ScreenHost.service(screen, AudioService.class).isPlaying() && text(screen, R.id.track_title).equals(title));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.idle();
	}

	static SharedPreferences modes(Activity screen) {
		return screen.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", Context.MODE_PRIVATE);
	}

	/** The text the screen last handed to a share. */
	static String sent(Activity screen) {
		// Takes the next started activity, so each call consumes one share intent.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	static MenuItem refreshItem(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** The track info dialog, once it shows. */
	static Dialog info() {
		// Waits until the latest dialog is a showing AlertDialog, so an earlier, closed dialog is
		// not returned.
		Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Scrolls the list to put position (-1: none) at its top; the first whole row then shown. */
	static int scrollTo(Activity screen, int position) {
		LinearLayoutManager rows = (LinearLayoutManager) ScreenHost.list(screen).getLayoutManager();
		if (position >= 0) {
			rows.scrollToPositionWithOffset(position, 0);
		}
		Host.idle();
		// Returns RecyclerView.NO_POSITION (-1) when no row is wholly shown.
		return rows.findFirstCompletelyVisibleItemPosition();
	}

	static HttpServer serve(int port, HttpHandler handler) throws Exception {
		// Loopback only; port 0 picks a free port, and backlog 0 uses the system default.
		HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		host.createContext("/", handler);
		// A cached pool lets a slow handler, such as the chunked download, run without holding up
		// other requests.
		host.setExecutor(Executors.newCachedThreadPool());
		host.start();
		return host;
	}

	/** Puts a host in the server's place that takes connections and never answers. */
	void stall() throws Exception {
		stopServer();
		stalled = new ServerSocket();
		// Address reuse lets the port StubServer just released be bound at once.
		stalled.setReuseAddress(true);
		// Connections queue in a backlog of 8 but are never accepted, so requests hang until
		// unstall closes the socket.
		stalled.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.port()), 8);
	}

	/** Drops the waiting connections and brings the server back. */
	void unstall() throws Exception {
		// Closing drops the queued connections, so the waiting request fails and the refresh can
		// end.
		stalled.close();
		stalled = null;
		server = StubServer.start();
	}
}
