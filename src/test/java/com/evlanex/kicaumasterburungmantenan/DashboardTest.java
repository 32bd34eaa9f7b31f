/*
 * Launches the app's launcher activity and checks its list. It has five entries, and the fourth is
 * titled as the Audio276088 screen. A click on the third starts Audio276087, and a click on the
 * last opens the app's store page through a VIEW intent.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@Test
	public void launcherListsPlaylistScreensAndStoreLink() throws Exception {
		Activity activity = Host.launch();
		ListView entries = (ListView) activity.findViewById(R.id.entries);
		assertEquals(5, entries.getAdapter().getCount());
		assertEquals(activity.getString(R.string.Audio276088_activity_title), entries.getAdapter().getItem(3));

		// performItemClick takes the position twice, as position and row id; no row view is
		// needed.
		entries.performItemClick(null, 2, 2);
		assertEquals("com.evlanex.kicaumasterburungmantenan.Audio276087", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		entries.performItemClick(null, 4, 4);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.evlanex.kicaumasterburungmantenan", market.getDataString());
	}
}
