/*
 * Opens dialog 2 on Audio276087 straight from an item, with no tag lookup. After dialog 3 is
 * removed, resetTrackInfo and prepareTrackInfoDialog run before the fields are set; the ready
 * callback does the opposite and prepares the dialog last.
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276087_ShowTrackInfoTask implements Runnable
{
	@Override
	public final void run ()
	{
		audio.removeDialog(3);
		
		Audio276087.resetTrackInfo(audio);
		Audio276087.prepareTrackInfoDialog(audio);
		
		audio.trackInfoTitle = item.title;
		// Nothing beyond the item is known here: artist, album, year and shoutcast are always
		// blank, and only title and description are filled.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio276087.refreshTrackInfoViews(audio);
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
	
	final Audio276087 audio;
	final AudioItem item;
	
	Audio276087_ShowTrackInfoTask (Audio276087 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
