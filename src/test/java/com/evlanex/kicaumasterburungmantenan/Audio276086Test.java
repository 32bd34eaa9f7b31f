/*
 * Runs the shared ScreenJobsTest cases against Audio276086, whose manager reports loading, saving
 * and expanding through three separate checks; any one of them marks the app busy.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.ContextWrapper;

/** The playlist screen Audio276086, opened from the launcher's second entry. */
public class Audio276086Test extends ScreenJobsTest {
	public Audio276086Test() {
		super(1);
	}

	@Override
	boolean busy(ContextWrapper app) {
		return Audio276086_PlaylistManager.isLoading(app) || Audio276086_PlaylistManager.isSaving(app) || Audio276086_PlaylistManager.isExpanding(app);
	}

	@Override
	PlaylistStatus status(ContextWrapper screen) {
		return Audio276086_PlaylistManager.getStatus(screen);
	}
}
