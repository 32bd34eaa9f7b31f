package com.evlanex.kicaumasterburungmantenan;

import android.content.ContextWrapper;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

/** The playlist screen Audio276086, opened from the launcher's second entry. */
public class Audio276086Test extends ScreenJobsTest {
	public Audio276086Test() {
		super(1);
	}

	@Override
	PlaylistStatus status(ContextWrapper screen) {
		return Audio276086_PlaylistManager.getStatus(screen);
	}

	@After
	public void managerDone() {
		// no manager work outlives the test (a late status write would reach the next test's preferences)
		ContextWrapper app = RuntimeEnvironment.getApplication();
		ScreenHost.await(() -> !Audio276086_PlaylistManager.isLoading(app) && !Audio276086_PlaylistManager.isSaving(app));
	}
}
