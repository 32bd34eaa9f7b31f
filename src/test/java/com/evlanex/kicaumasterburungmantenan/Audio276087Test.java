/*
 * Runs the shared cases against Audio276087. The info check is replaced, because this screen's
 * sheet shows the asset entry's title and description and the remote entry's title. Its own case
 * checks three refusals in turn: Next on a screen with no playlist, a context action for a row the
 * screen cannot resolve, and an asset whose file cannot be opened.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen Audio276087, opened from the launcher's third entry: its track info shows the entry's title and description. */
public class Audio276087Test extends ScreenJobsTest {
	public Audio276087Test() {
		super(2);
	}

	@Override
	boolean busy(ContextWrapper app) {
		return Audio276087_PlaylistManager.isLoadingOrExpanding(app) || Audio276087_PlaylistManager.isSavingOrExpanding(app);
	}

	@Override
	PlaylistStatus status(ContextWrapper screen) {
		// Reads getStoredStatus rather than getStatus, unlike the other screens' tests.
		return Audio276087_PlaylistManager.getStoredStatus(screen);
	}

	@Override
	void checkInfo(Activity screen) {
		// The asset's sheet is closed before the remote entry is picked, so each check reads the
		// sheet of its own pick.
		ScreenHost.pick(screen, ASSET, 6);
		assertEquals("Tone 1", text(info(), R.id.title_text));
		assertEquals("Placeholder tone", text(info(), R.id.description_text));
		ScreenHost.close(screen, 2);
		ScreenHost.pick(screen, REMOTE, 6);
		assertEquals("Remote tone", text(info(), R.id.title_text));
		ScreenHost.close(screen, 2);
	}

	@Test
	public void noPlaylistABadRowAndAnAssetThatCannotBeOpenedAreRefused() throws Exception {
		// created, not yet started: the manager's answer finds no receiver, so no playlist
		Activity bare = ScreenHost.build(entry).create().get();
		// Next with no playlist must not act on anything; it only shows the no-playlist toast.
		bare.findViewById(R.id.next).performClick();
		assertEquals(bare.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		Activity screen = open().get();
		// The item id is ROWS in group 4; the screen fails to get a selected item for it and says
		// so in a toast.
		RoboMenuItem share = new RoboMenuItem(ROWS);
		share.setGroupId(4);
		screen.onContextItemSelected(share);
		assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		// Even with the file gone, the basic sheet still shows the entry's title.
		adapter(screen).getItem(ASSET).uri = "missing.wav";
		ScreenHost.pick(screen, ASSET, 6);
		assertEquals("the basic sheet", "Tone 1", text(info(), R.id.title_text));
	}
}
