/*
 * Turns a tag lookup result for one item into dialog 2 on Audio276086, replacing dialog 3. Title
 * and description always come from the item, and artist, album and year from the result. All are
 * written to the screen's shared fields before refreshTrackInfoViews, and resetTrackInfoState runs
 * only after the flag is set, just before the dialog opens.
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276086_TrackInfoReadyCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		audio.removeDialog(3);
		
		Audio276086.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		// A null info still opens the dialog, with artist, album and year blanked so no earlier
		// track's values remain.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio276086.refreshTrackInfoViews(audio);
		
		audio.showingTrackInfo = true;
		
		Audio276086.resetTrackInfoState(audio);
		audio.showDialog(2);
	}
	
	final Audio276086 audio;
	final AudioItem item;
	
	Audio276086_TrackInfoReadyCallback (Audio276086 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
