/*
 * Runs on Audio276087 when track info cannot be obtained; dialog 2 is not opened, and the user
 * sees only a long toast.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.widget.Toast;

final class Audio276087_TrackInfoFailedTask implements Runnable
{
	@Override
	public final void run ()
	{
		// Dialog 3 is removed first, then a toast says track info is unavailable.
		audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio276087 audio;
	
	Audio276087_TrackInfoFailedTask (Audio276087 audio)
	{
		this.audio = audio;
	}
}
