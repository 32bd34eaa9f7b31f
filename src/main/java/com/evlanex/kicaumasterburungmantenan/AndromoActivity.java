/*
 * Screens extend this class and supply their layout through the abstract setContentView().
 * onCreate then sets up the toolbar, and both the Up arrow and its handling depend on
 * isParentReachable() and the first entry of getParentClassNamesArray(). The remaining protected
 * hooks return defaults for subclasses to override.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, sets up the
 * toolbar and the Up arrow to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	public static class ParentChecker {
		/**
		 * True only when the activity names at least one parent and the package manager resolves
		 * the first name to an activity; the activity must be an AndromoActivity for the cast to
		 * hold.
		 */
		public boolean isReachable(Activity activity, String mode) {
			String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			return parents.length > 0 && activity.getPackageManager().resolveActivity(new Intent().setClassName(activity, parents[0]), 0) != null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout hook runs before findViewById so the toolbar can be found; a layout without
		// R.id.toolbar keeps the default action bar.
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar keeps the theme's colours: no swatch is picked from an image (-1 = none).
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A subclass that makes isParentReachable() true must also return a non-empty parent
		// array, because index 0 is read here; CLEAR_TOP goes back to a parent already in the task
		// and closes the screens above it.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}
}
