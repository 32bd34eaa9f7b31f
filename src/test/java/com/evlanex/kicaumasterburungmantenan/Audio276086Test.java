package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlanex.kicaumasterburungmantenan.stubs.StubServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio276086Test {
	private static final int ENTRY = 1, ROWS = 7, REMOTE = 3, LIVE = 4;
	private StubServer server;
	private HttpServer other;

	@Before
	public void serverUp() throws Exception {
		server = StubServer.start();
	}

	@After
	public void serverDown() {
		// no manager work outlives the test (a late status write would reach the next test's preferences)
		android.content.ContextWrapper app = RuntimeEnvironment.getApplication();
		ScreenHost.await(() -> !Audio276086_PlaylistManager.isLoading(app) && !Audio276086_PlaylistManager.isSaving(app));
		if (other != null) {
			other.stop(0);
		}
		server.stop();
	}

	@Test
	public void firstOpenExpandsAndSavesTheListNextOpenLoadsTheFile() throws Exception {
		ActivityController<? extends Activity> first = ScreenHost.openWithRows(ENTRY, ROWS);
		PlaylistAdapter rows = (PlaylistAdapter) ScreenHost.list(first.get()).getAdapter();
		assertEquals("Tone 1", rows.getItem(0).title);
		assertEquals("http://localhost:8765/tone1.wav", rows.getItem(REMOTE).uri);
		assertEquals("http://localhost:8765/tone3.wav", rows.getItem(6).uri);
		File saved = first.get().getFileStreamPath("Audio276086_playlist.json");
		ScreenHost.await(saved::exists);
		first.pause().stop().destroy();
		Host.idle();

		// with the host down, only the saved file still holds the m3u's two entries
		server.stop();
		ScreenHost.openWithRows(ENTRY, ROWS);
	}

	@Test
	public void aTappedRowPlaysAndTheTransportButtonsDriveIt() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		ScreenHost.row(screen, 0).performClick();
		AudioService service = audio(screen);
		ScreenHost.await(service::isPlaying);
		ScreenHost.await(() -> text(screen, R.id.track_title).equals("Tone 1"));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(1000, seekBar.getMax());
		assertEquals("0:01", text(screen, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
		Host.idle();
		assertEquals(500, service.getCurrentPosition());

		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		Set<Integer> seen = new HashSet<Integer>();
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			seen.add(time.getVisibility());
		}
		assertEquals(2, seen.size());

		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		click(screen, R.id.next);
		ScreenHost.await(() -> text(screen, R.id.track_title).equals("Tone 2"));
		click(screen, R.id.prev);
		ScreenHost.await(() -> text(screen, R.id.track_title).equals("Tone 1"));
		click(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAndShown() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		SharedPreferences prefs = screen.getSharedPreferences("com.evlanex.kicaumasterburungmantenan.AudioActivity", Context.MODE_PRIVATE);
		click(screen, R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		ScreenHost.menu(screen, R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));

		click(screen, R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
		ScreenHost.menu(screen, R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(R.drawable.ic_repeat_black_24dp, icon(screen, R.id.indicator_repeat));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio(screen).getRepeatMode());

		// a new screen shows the kept modes in its menu
		Activity again = ScreenHost.openWithRows(ENTRY, ROWS).get();
		android.view.Menu menu = toolbarMenu(again);
		again.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void menuSharesGoesToCurrentTrackStopsAndRefreshes() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		ScreenHost.row(screen, 1).performClick();
		AudioService service = audio(screen);
		ScreenHost.await(service::isPlaying);

		ScreenHost.menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(screen.getString(R.string.listening_to, service.getNowPlayingText()), share.getStringExtra(Intent.EXTRA_TEXT));

		ScreenHost.menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		ScreenHost.menu(screen, R.id.stop);
		assertTrue(service.isStopped());

		MenuItem refresh = toolbarMenu(screen).findItem(R.id.refresh);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertNotNull(refresh.getActionView());
		ScreenHost.await(() -> refresh.getActionView() == null);
		assertEquals(PlaylistStatus.SAVED, Audio276086_PlaylistManager.getStatus(screen));
		ScreenHost.awaitRows(screen, ROWS);
	}

	@Test
	public void trackInfoShowsTheAssetTagTheRemoteTagAndTheStreamStatus() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		Dialog info = trackInfo(screen, 0);
		assertEquals("Placeholder tones", text(info, R.id.artist_text));
		assertEquals("Audio276086", text(info, R.id.album_text));
		ScreenHost.close(screen, 2);

		info = trackInfo(screen, REMOTE);
		assertEquals("StubServer", text(info, R.id.artist_text));
		ScreenHost.close(screen, 2);

		info = trackInfo(screen, LIVE);
		assertTrue(text(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void aFailedStreamStatusPageIsRemembered() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		server.stop();
		final AtomicInteger asked = new AtomicInteger();
		other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServer.port()), 4);
		other.createContext("/", ex -> {
			asked.incrementAndGet();
			byte[] page = "<html>no status here</html>".getBytes();
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
		});
		other.start();

		Dialog info = trackInfo(screen, LIVE);
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(1, asked.get());
		ScreenHost.close(screen, 2);
		trackInfo(screen, LIVE);
		assertEquals(1, asked.get());
	}

	@Test
	public void contextMenuSharesATrackAndSetsASoundThroughThePermissionFlow() throws Exception {
		Host.mountMedia();
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		ScreenHost.pick(screen, 0, 4);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Tone 1"));

		AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		ScreenHost.pick(screen, 0, 2);
		button((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		ScreenHost.await(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void soundRequestsAreRefusedForAStreamWithoutStorageAndRingtonesWithoutAPhone() throws Exception {
		Host.mountMedia();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		ScreenHost.pick(screen, LIVE, 3);
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ScreenHost.pick(screen, 0, 3);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		assertNotNull(ScreenHost.contextItem(screen, 0, 1));
		shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(ScreenHost.contextItem(screen, 0, 1));
	}

	@Test
	public void cacheEntriesDownloadPlayRewindCancelAndDeleteTheRemoteFile() throws Exception {
		Activity screen = ScreenHost.openWithRows(ENTRY, ROWS).get();
		AudioCacheService cache = (AudioCacheService) Host.OwnServices.service(new Intent(screen, AudioCacheService.class));
		AudioService service = audio(screen);
		String uri = "http://localhost:8765/tone1.wav";
		// the screen's cache index is loaded first (a later load replaces the entries)
		ScreenHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.evlanex.kicaumasterburungmantenan.AudioCache.broadcast.LOADED".equals(i.getAction())));
		ScreenHost.pick(screen, REMOTE, 12);
		ScreenHost.await(() -> cache.isCached(uri));
		File file = new File(cache.getPath(uri));
		assertTrue(file.exists());

		// a cached track plays from its file
		ScreenHost.pick(screen, REMOTE, 14);
		ScreenHost.await(service::isPlaying);
		assertFalse(service.isStreaming());
		service.seekTo(500);
		ScreenHost.pick(screen, REMOTE, 18);
		assertTrue(service.getCurrentPosition() < 500);
		click(screen, R.id.stop);

		ScreenHost.pick(screen, REMOTE, 19);
		ScreenHost.await(() -> !file.exists());
		assertFalse(cache.isCached(uri));

		ScreenHost.pick(screen, REMOTE, 11);
		ScreenHost.await(() -> cache.isCached(uri) && service.isPlaying());
		assertEquals(3, playlist(screen).getCurrentIndex());

		ScreenHost.pick(screen, REMOTE, 13);
		assertEquals(CacheItem.CacheItemState.PLAYING, cache.getState(uri));
	}

	@Test
	public void rotationKeepsTheListPositionTheTrackInfoAndTheRefreshUpReturnsToTheLauncher() throws Exception {
		ActivityController<? extends Activity> controller = ScreenHost.openWithRows(ENTRY, ROWS);
		trackInfo(controller.get(), 5);
		String title = ((PlaylistAdapter) ScreenHost.list(controller.get()).getAdapter()).getItem(5).title;
		((LinearLayoutManager) ScreenHost.list(controller.get()).getLayoutManager()).scrollToPositionWithOffset(2, 0);
		shortWindow(controller.get());
		controller.recreate();
		ScreenHost.awaitRows(controller.get(), ROWS);
		shortWindow(controller.get());
		assertEquals(2, ((LinearLayoutManager) ScreenHost.list(controller.get()).getLayoutManager()).findFirstCompletelyVisibleItemPosition());
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertTrue(text(info, R.id.title_text).startsWith(title));

		Activity screen = controller.get();
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Dashboard.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	private static AudioService audio(Activity screen) {
		return (AudioService) Host.OwnServices.service(new Intent(screen, AudioService.class));
	}

	private static Playlist playlist(Activity screen) {
		return audio(screen).getPlaylist();
	}

	/** Picks Track info for the row and waits for its dialog. */
	private static Dialog trackInfo(Activity screen, int position) {
		String title = ((PlaylistAdapter) ScreenHost.list(screen).getAdapter()).getItem(position).title;
		ScreenHost.pick(screen, position, 6);
		ScreenHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.title_text).startsWith(title));
		return ShadowDialog.getLatestDialog();
	}

	/** Lays the screen out so short that the list scrolls. */
	private static void shortWindow(Activity screen) {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 400);
	}

	private static android.view.Menu toolbarMenu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static int icon(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static void button(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		Host.idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.idle();
	}
}
