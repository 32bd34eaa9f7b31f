/*
 * Passes a MetadataTask outcome for one item to Audio276086: loaded content goes to showTrackInfo,
 * and the only lasting effect of an error is a possible lastBadStatusUri update.
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276086_TrackInfoLoadListener implements MetadataTask.LoadCallback
{
	@Override
	public final void onLoaded (PlaylistContent content)
	{
		audio.showTrackInfo(item, content);
	}
	
	@Override
	public final void onError (String message, int code)
	{
		// Only error codes -3 and -1 keep the item's uri in lastBadStatusUri; any other code is ignored.
		switch (code)
		{
		case -3:
		case -1:
			
			audio.lastBadStatusUri = item.uri;
			
			break;
		}
	}
	
	final Audio276086 audio;
	final AudioItem item;
	
	Audio276086_TrackInfoLoadListener (Audio276086 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
