/*
 * Runs on Audio276086 when track info cannot be obtained; dialog 2 stays closed, and the failure
 * is shown only as a long toast.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.widget.Toast;

final class Audio276086_TrackInfoFailedTask implements Runnable
{
	@Override
	public final void run ()
	{
		// Dialog 3 is dismissed before the toast reports that track info is unavailable.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio276086 audio;
	
	Audio276086_TrackInfoFailedTask (Audio276086 audio)
	{
		this.audio = audio;
	}
}
