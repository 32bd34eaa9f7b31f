package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;

/** The playlist screen Audio276085, opened from the launcher's first entry, with the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
public class Audio276085Test {
	private static final String REMOTE = "http://localhost:" + StubServer.port() + "/tone1.wav";
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	private static ActivityController<? extends Activity> open() throws Exception {
		return ScreenHost.openWithRows(0, 7);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void awaitText(Activity a, int id, String text) {
		ScreenHost.await(() -> text.equals(text(a, id)));
	}

	private static <T> T field(Activity a, String name) {
		return ReflectionHelpers.getField(a, name);
	}

	private static AudioItem item(Activity a, int position) {
		return ((PlaylistAdapter) ScreenHost.list(a).getAdapter()).getItem(position);
	}

	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for the track info dialog to show a title starting with prefix, and gives the dialog. */
	private static Dialog awaitTrackInfo(String prefix) {
		ScreenHost.await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View title = d != null && d.isShowing() ? d.findViewById(R.id.title_text) : null;
			return title != null && ((TextView) title).getText().toString().startsWith(prefix);
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String sharedText(Activity a) {
		Intent send = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void firstOpenExpandsAndSavesThePlaylistNextOpenLoadsTheSavedFile() throws Exception {
		ActivityController<? extends Activity> screen = open();
		Activity a = screen.get();
		assertEquals("Tone 1", item(a, 0).title);
		assertEquals(REMOTE, item(a, 3).uri);
		assertEquals("Stub tone three", item(a, 6).title);
		ScreenHost.await(() -> a.getFileStreamPath("Audio276085_playlist.json").exists());
		screen.pause().stop().destroy();
		// Without the server only the saved file can give the two entries of the remote m3u.
		server.stop();
		server = null;
		Activity again = open().get();
		assertEquals("Stub tone three", item(again, 6).title);
	}

	@Test
	public void tappedRowPlaysAndTheControlsDriveThePlayer() throws Exception {
		Activity a = open().get();
		ScreenHost.row(a, 0).performClick();
		awaitText(a, R.id.track_title, "Tone 1");
		assertEquals("0:01", text(a, R.id.time_total));
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		assertTrue(bar.isEnabled());
		assertTrue(visible(a, R.id.pause));

		AudioService service = field(a, "audioService");
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
		ScreenHost.await(() -> service.getCurrentPosition() >= 600);

		a.findViewById(R.id.pause).performClick();
		ScreenHost.await(() -> visible(a, R.id.play) && !visible(a, R.id.pause));
		boolean shown = visible(a, R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse("the paused time blinks", shown == visible(a, R.id.time_current));

		a.findViewById(R.id.play).performClick();
		ScreenHost.await(() -> visible(a, R.id.pause));
		a.findViewById(R.id.next).performClick();
		awaitText(a, R.id.track_title, "Tone 2");
		a.findViewById(R.id.prev).performClick();
		awaitText(a, R.id.track_title, "Tone 1");
		a.findViewById(R.id.stop).performClick();
		ScreenHost.await(() -> service.isStopped() && visible(a, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAndShown() throws Exception {
		Activity a = open().get();
		SharedPreferences prefs = a.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", Context.MODE_PRIVATE);
		android.widget.ImageView repeat = (android.widget.ImageView) a.findViewById(R.id.indicator_repeat);

		repeat.performClick();
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		ScreenHost.menu(a, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, ((AudioService) field(a, "audioService")).getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		a.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		ScreenHost.menu(a, R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void menuSharesGoesToCurrentStopsAndRefreshes() throws Exception {
		Activity a = open().get();
		ScreenHost.row(a, 3).performClick();
		awaitText(a, R.id.track_title, "Remote tone");
		ScreenHost.menu(a, R.id.share);
		assertEquals(a.getString(R.string.listening_to, "Remote tone") + " " + REMOTE, sharedText(a));

		ScreenHost.menu(a, R.id.goto_current_track);
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		ScreenHost.menu(a, R.id.stop);
		ScreenHost.await(() -> ((AudioService) field(a, "audioService")).isStopped());

		MenuItem refresh = field(a, "refreshMenuItem");
		a.onOptionsItemSelected(refresh);
		assertNotNull("spinner", refresh.getActionView());
		ScreenHost.await(() -> refresh.getActionView() == null);
		ScreenHost.awaitRows(a, 7);
	}

	@Test
	public void trackInfoShowsTheTagsAndTheStreamStatus() throws Exception {
		Activity a = open().get();
		ScreenHost.pick(a, 0, 6);
		awaitTrackInfo("Tone 1 (440 Hz)");
		// Robolectric prepares a managed dialog only when it creates it.
		a.removeDialog(2);
		ScreenHost.pick(a, 3, 6);
		awaitTrackInfo("Stub tone one");
		a.removeDialog(2);
		ScreenHost.pick(a, 4, 6);
		Dialog stream = awaitTrackInfo("Live stream");
		String shoutcast = ((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(shoutcast, shoutcast.contains(a.getString(R.string.metadata_bitrate, 64)));
	}

	@Test
	public void failedStatusPageIsRememberedAndNotAskedAgain() throws Exception {
		Activity a = open().get();
		server.stop();
		server = null;
		// A server that answers with no status line at all.
		try (ServerSocket silent = new ServerSocket(StubServer.port(), 50, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try {
					try (java.net.Socket s = silent.accept()) {
						s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html>down</html>".getBytes());
					}
				} catch (Exception e) {
					// closed
				}
			}).start();
			ScreenHost.pick(a, 4, 6);
			awaitTrackInfo("Live stream");
			a.removeDialog(2);
		}
		assertEquals(item(a, 4).uri, field(a, "lastBadHtml"));
		// Asked again, the stream's sheet comes without a lookup, though no server answers now.
		ScreenHost.pick(a, 4, 6);
		assertEquals("", ((TextView) awaitTrackInfo("Live stream").findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void shareAndRingtoneThroughThePermissionFlow() throws Exception {
		Host.mountMedia();
		Activity a = open().get();
		ScreenHost.pick(a, 0, 4);
		assertEquals(a.getString(R.string.listening_to, "Tone 1"), sharedText(a));
		shadowOf(a).getNextStartedActivityForResult();

		shadowOf((android.app.AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), a.getPackageName(), android.app.AppOpsManager.MODE_ERRORED);
		ScreenHost.pick(a, 0, 1);
		Dialog ask = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) ask).getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf((android.app.AppOpsManager) a.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(android.app.AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), a.getPackageName(), android.app.AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		shadowOf(a).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		ScreenHost.await(() -> android.media.RingtoneManager.getActualDefaultRingtoneUri(a, android.media.RingtoneManager.TYPE_RINGTONE) != null);
	}

	@Test
	public void ringtoneRefusals() throws Exception {
		Host.mountMedia();
		Activity a = open().get();
		shadowOf(a).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ScreenHost.pick(a, 4, 3);
		assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ScreenHost.pick(a, 0, 2);
		assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(ScreenHost.contextItem(a, 0, 1));
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsThePlaylistEntry() throws Exception {
		Activity a = open().get();
		item(a, 1).uri = "missing.wav";
		ScreenHost.pick(a, 1, 6);
		assertEquals(View.GONE, awaitTrackInfo("Tone 2").findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void cacheEntriesDownloadPlayRewindAndDeleteTheRemoteFile() throws Exception {
		Activity a = open().get();
		// The cache index is loaded before any download is asked for.
		ScreenHost.await(() -> shadowOf(a.getApplication()).getBroadcastIntents().stream()
				.anyMatch(b -> "com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.LOADED".equals(b.getAction())));
		AudioCacheService cache = field(a, "cacheService");
		ScreenHost.pick(a, 3, 12);
		ScreenHost.await(() -> cache.isCached(REMOTE));
		ScreenHost.pick(a, 3, 13);
		assertTrue(cache.isCached(REMOTE));

		ScreenHost.pick(a, 3, 14);
		AudioService service = field(a, "audioService");
		ScreenHost.await(service::isPlaying);
		assertFalse("plays from the cache", service.isStreaming());
		service.seekTo(500);
		ScreenHost.pick(a, 3, 18);
		assertTrue(service.getCurrentPosition() < 500);

		ScreenHost.pick(a, 3, 19);
		ScreenHost.await(() -> !cache.isCached(REMOTE));
		ScreenHost.pick(a, 3, 11);
		ScreenHost.await(() -> cache.isCached(REMOTE));
	}

	@Test
	public void rotationKeepsTrackInfoAndRefreshAndUpReturnsToTheLauncher() throws Exception {
		ActivityController<? extends Activity> screen = open();
		ScreenHost.pick(screen.get(), 0, 6);
		awaitTrackInfo("Tone 1 (440 Hz)");
		screen.recreate();
		awaitTrackInfo("Tone 1 (440 Hz)").dismiss();

		server.stop();
		server = null;
		try (ServerSocket silent = new ServerSocket(StubServer.port(), 50, InetAddress.getLoopbackAddress())) {
			// The expansion waits on the silent host, so the spinner still turns after the rotation.
			Activity a = screen.get();
			a.onOptionsItemSelected((MenuItem) field(a, "refreshMenuItem"));
			Host.idle();
			screen.recreate();
			Host.idle();
			assertNotNull(((MenuItem) field(screen.get(), "refreshMenuItem")).getActionView());
		}

		Activity a = screen.get();
		ScreenHost.menu(a, android.R.id.home);
		assertEquals(Dashboard.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
