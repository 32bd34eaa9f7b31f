/*
 * Forwards the outcome of a MetadataTask fetch for one item to Audio276087: loaded content reaches
 * showTrackInfo with that item, while an error can at most record the item's uri.
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276087_TrackInfoLoadListener implements MetadataTask.LoadCallback
{
	@Override
	public final void onLoaded (PlaylistContent content)
	{
		audio.showTrackInfo(item, content);
	}
	
	@Override
	public final void onError (String message, int code)
	{
		// Error codes -3 and -1 store the item's uri in lastBadStatusUri; every other code is dropped.
		switch (code)
		{
		case -3:
		case -1:
			
			audio.lastBadStatusUri = item.uri;
			
			break;
		}
	}
	
	final Audio276087 audio;
	final AudioItem item;
	
	Audio276087_TrackInfoLoadListener (Audio276087 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
