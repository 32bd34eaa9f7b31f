/*
 * Runs the shared ScreenJobsTest cases against the Audio276085 screen. busy counts the app as busy
 * while its manager loads, saves or expands a playlist, status reads that manager's status, and
 * titles sets the tag titles the shared cases expect. It adds one case of its own.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContextWrapper;
import android.view.View;

import org.junit.Test;

/** The playlist screen Audio276085, opened from the launcher's first entry. */
public class Audio276085Test extends ScreenJobsTest {
	public Audio276085Test() {
		super(0);
		// the title tag, not the playlist's title
		titles = new String[] { "Tone 1 (440 Hz)", "Stub tone one" };
	}

	@Override
	boolean busy(ContextWrapper app) {
		return Audio276085_PlaylistManager.isLoadingOrExpanding(app) || Audio276085_PlaylistManager.isSavingOrExpanding(app);
	}

	@Override
	PlaylistStatus status(ContextWrapper screen) {
		return Audio276085_PlaylistManager.getStatus(screen);
	}

	@Test
	public void trackInfoOfAnAssetThatCannotBeOpenedShowsThePlaylistEntry() throws Exception {
		Activity screen = open().get();
		// Points the second entry at a file that is not among the assets, and only then picks it.
		adapter(screen).getItem(1).uri = "missing.wav";
		ScreenHost.pick(screen, 1, 6);
		// With the tag unreadable, the sheet falls back to the entry's own title and hides the
		// artist row.
		Host.await(() -> text(info(), R.id.title_text).startsWith("Tone 2"));
		assertEquals(View.GONE, info().findViewById(R.id.artist_text).getVisibility());
	}
}
