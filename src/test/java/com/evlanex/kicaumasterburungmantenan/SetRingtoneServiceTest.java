/*
 * Exercises SetRingtoneService under Robolectric by building the start intent the screens send (an
 * AudioItem, the playlist folder and a ringtone type), running the service once and collecting the
 * single broadcast it answers with. setSound keeps only broadcasts whose action starts with P and
 * idles until one arrives. The success test compares the copied file, and the content behind the
 * new default URI, with the asset's bytes. The error test checks that live streams and missing
 * files give ERROR and leave the alarm default unset.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** SetRingtoneService started as the screens start it: the item, the playlist folder and the sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * P is the prefix for both the extra keys put into the start intent and the broadcast actions
	 * the service answers with, so a success arrives as P + "RINGTONE_SET".
	 */
	private static final String P = "com.evlanex.kicaumasterburungmantenan.SetRingtoneService.";
	private Application app;

	@Before
	public void mount() {
		app = RuntimeEnvironment.getApplication();
		Host.mountMedia();
	}

	/** Runs the service on one request and gives back the broadcast it sent. */
	private Intent setSound(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Audio276086");
		intent.putExtra(P + "RINGTONE_TYPE", type);
		// create() followed by startCommand(flags 0, start id 1) runs the service's lifecycle the
		// way a single start request would.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// only this service's answers count: an earlier test's playlist manager may still be finishing
		for (int i = 0; i < 100; i++) {
			Host.idle();
			// The list is filtered in place on every pass, because more broadcasts can be recorded
			// while idling.
			sent.removeIf(b -> !b.getAction().startsWith(P));
			if (!sent.isEmpty()) {
				break;
			}
		}
		// Exactly one answer is expected; if nothing arrives within 100 idles, the size is 0 and
		// the assertion fails here.
		assertEquals(1, sent.size());
		Intent broadcast = sent.get(0);
		sent.clear();
		assertEquals(true, broadcast.hasCategory(Intent.CATEGORY_DEFAULT));
		return broadcast;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop ends when read returns 0 or -1 (end of stream), then closes the stream itself.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	@Test
	public void setsEachDefaultToCopyOfTrack() throws Exception {
		byte[] track = read(app.getAssets().open("Audio276086/tone3.wav"));
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		for (int i = 0; i < types.length; i++) {
			// types[i] pairs with folders[i], so for example TYPE_ALARM must leave a copy named
			// tone3.wav, after the item's file, in DIRECTORY_ALARMS.
			Intent broadcast = setSound(new AudioItem("Tone 3", "", "tone3.wav", AudioItem.TrackType.AUDIO_FILE), types[i]);
			assertEquals(P + "RINGTONE_SET", broadcast.getAction());
			File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone3.wav");
			assertArrayEquals(track, read(new java.io.FileInputStream(copy)));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// Reading the default back through the content resolver proves the URI the service set
			// resolves to the same bytes.
			assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
		}
	}

	@Test
	public void liveStreamOrMissingFileGivesError() {
		Intent broadcast = setSound(new AudioItem("Live", "", "http://localhost:8765/live", AudioItem.TrackType.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
		assertEquals(P + "ERROR", broadcast.getAction());
		// A path under the files dir that was never created serves as the missing file.
		broadcast = setSound(new AudioItem("Gone", "", new File(app.getFilesDir(), "gone.wav").getPath(), AudioItem.TrackType.AUDIO_FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(P + "ERROR", broadcast.getAction());
		// Neither failed request may touch the alarm default, so it is still null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
