/*
 * Runs the shared ScreenJobsTest cases against Audio276088 and adds one case for two failures. A
 * context action on a screen that is created but never started gives the no-playlist toast.
 * Picking an asset whose file is gone leaves only a progress dialog in the record of shown
 * dialogs, and no managed dialog 3.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The playlist screen Audio276088, opened from the launcher's fourth entry. */
public class Audio276088Test extends ScreenJobsTest {
	public Audio276088Test() {
		super(3);
	}

	@Override
	boolean busy(ContextWrapper app) {
		return Audio276088_PlaylistManager.isLoading(app) || Audio276088_PlaylistManager.isSaving(app) || Audio276088_PlaylistManager.isExpanding(app);
	}

	@Override
	PlaylistStatus status(ContextWrapper screen) {
		return Audio276088_PlaylistManager.getStatus(screen);
	}

	@Test
	public void aRowWithNoPlaylistAndAnAssetThatCannotBeOpenedAreRefused() throws Exception {
		// created, not yet started: the manager's answer finds no receiver, so no playlist
		Activity bare = ScreenHost.build(entry).create().get();
		// The context item is id 0 in group 4, sent to a screen that never received its playlist.
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(4);
		bare.onContextItemSelected(share);
		assertEquals(bare.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());

		Activity screen = open().get();
		adapter(screen).getItem(ASSET).uri = "missing.wav";
		ScreenHost.pick(screen, ASSET, 6);
		// Exactly one dialog was ever shown, the progress dialog, so the failed read opened no
		// info dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertNull("no info, progress removed", shadowOf(screen).getDialogById(3));
	}
}
