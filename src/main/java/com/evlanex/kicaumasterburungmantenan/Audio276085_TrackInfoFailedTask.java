/*
 * Runs on the Audio276085 screen when track info cannot be had; dialog 3 is removed first so it
 * does not stay up behind the toast.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The info dialog is not opened.
 */
final class Audio276085_TrackInfoFailedTask implements Runnable {
	final Audio276085 activity;

	Audio276085_TrackInfoFailedTask(Audio276085 activity) {
		this.activity = activity;
	}

	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
