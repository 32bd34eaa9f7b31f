/*
 * Static helpers that reach a playlist screen through the launcher and act on it as a user would.
 * tap, build and open form a chain. tap clicks the launcher entry and returns the intent it
 * started. build loads that intent's class by name into a controller not yet created, and open
 * runs it through setup. The row and context-menu helpers scroll and lay out the list before
 * acting, and those that change the screen end with Host.idle before returning.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


/**
 * The playlist screens' part of the test host: opens a screen from the launcher as a user does and
 * works its list, its rows' context menus and its options menu. The stand-in server is the test's.
 */
final class ScreenHost {
	private ScreenHost() {
	}

	/** Launches the app and taps the launcher's entry: the intent it starts its screen with. */
	static Intent tap(int entry) throws ClassNotFoundException {
		Activity launcher = Host.launch();
		((ListView) launcher.findViewById(R.id.entries)).performItemClick(null, entry, entry);
		// The screen's intent is read from the launcher shadow's started-activity queue; it is
		// null if the tap started nothing.
		return shadowOf(launcher).getNextStartedActivity();
	}

	/** The screen the launcher's entry starts, not yet created. */
	static ActivityController<? extends Activity> build(int entry) throws ClassNotFoundException {
		Intent intent = tap(entry);
		// The intent's component names the screen class, loaded by name and narrowed to Activity;
		// ClassNotFoundException passes to the caller.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Launches the app, taps the launcher's entry and brings up the screen it starts. */
	static ActivityController<? extends Activity> open(int entry) throws ClassNotFoundException {
		return build(entry).setup();
	}

	/** The running instance of the app's own service (the host creates it on first use). */
	static <T extends Service> T service(Context context, Class<T> type) {
		return type.cast(Host.OwnServices.service(new Intent(context, type)));
	}

	/** Opens the screen and waits until its list shows rows rows. */
	static ActivityController<? extends Activity> openWithRows(int entry, int rows) throws ClassNotFoundException {
		ActivityController<? extends Activity> screen = open(entry);
		awaitRows(screen.get(), rows);
		return screen;
	}

	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	static void awaitRows(Activity screen, int rows) {
		// Waits until the adapter is set and holds exactly rows items. The object's toString reads
		// the count, or "none", each time it is printed, not when the wait starts.
		Host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == rows, new Object() {
			@Override
			public String toString() {
				return "rows: " + (list(screen).getAdapter() != null ? list(screen).getAdapter().getItemCount() : "none");
			}
		});
	}

	/** The row at position, scrolled into view and laid out. */
	static View row(Activity screen, int position) {
		((LinearLayoutManager) list(screen).getLayoutManager()).scrollToPositionWithOffset(position, 0);
		// The scroll takes effect only after a layout pass; findViewByPosition returns null for a
		// position not laid out.
		Host.layOut(screen);
		return list(screen).getLayoutManager().findViewByPosition(position);
	}

	/** The entry of group in the row's context menu, built as a long press builds it; null if absent. */
	static MenuItem contextItem(Activity screen, int position, int group) {
		// A fresh builder on each call, so it holds only the entries this row's menu adds.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The row view fills the builder through the context-menu listener the screen registered
		// on it.
		row(screen, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Picks the entry of group from the row's context menu. */
	static void pick(Activity screen, int position, int group) {
		MenuItem item = contextItem(screen, position, group);
		assertNotNull("context entry " + group, item);
		// The item goes straight to the screen's handler; no menu is shown.
		screen.onContextItemSelected(item);
		Host.idle();
	}

	/**
	 * Closes the managed dialog id with its positive button. It is also removed: Robolectric's
	 * showDialog prepares a managed dialog only when it creates it, a device on every show.
	 */
	static void close(Activity screen, int id) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.removeDialog(id);
		Host.idle();
	}

	/** Picks the options menu item id. */
	static void menu(Activity screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		Host.idle();
	}
}
