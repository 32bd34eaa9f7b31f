/*
 * Opens dialog 2 on Audio276086 for an item without any tag lookup: dialog 3 is removed, the
 * screen's track info is reset, and only the item's title and description fill the shared fields
 * before refreshTrackInfoViews and showDialog run.
 */
package com.evlanex.kicaumasterburungmantenan;

final class Audio276086_ShowTrackInfoTask implements Runnable
{
	@Override
	public final void run ()
	{
		audio.removeDialog(3);
		
		Audio276086.resetTrackInfo(audio);
		Audio276086.resetTrackInfoState(audio);
		
		audio.trackInfoTitle = item.title;
		// No lookup result is used here: artist, album, year and shoutcast are always blank; only
		// title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio276086.refreshTrackInfoViews(audio);
		
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
	
	final Audio276086 audio;
	final AudioItem item;
	
	Audio276086_ShowTrackInfoTask (Audio276086 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
}
