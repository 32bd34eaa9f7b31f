/*
 * Fills Audio276087's shared track info fields from a tag lookup for one item and swaps dialog 3
 * for dialog 2. The views are refreshed from the fields first; prepareTrackInfoDialog runs after
 * showingTrackInfo is set and just before showDialog(2).
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276087_TrackInfoReadyCallback implements TrackInfoCallback
{
	@Override
	public final void onTrackInfo (TrackInfo info)
	{
		audio.removeDialog(3);
		
		Audio276087.resetTrackInfo(audio);
		// The title is taken from the item, never from the tag.
		audio.trackInfoTitle = item.title;
		// When info is null the dialog is still shown, with artist, album and year cleared of
		// earlier values.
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
		// The shoutcast field is always reset to blank.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio276087.refreshTrackInfoViews(audio);
		
		audio.showingTrackInfo = true;
		
		Audio276087.prepareTrackInfoDialog(audio);
		audio.showDialog(2);
	}
	
	final Audio276087 audio;
	final AudioItem item;
	
	Audio276087_TrackInfoReadyCallback (Audio276087 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
