/*
 * Runs on the Audio276085 screen to open dialog 2 for an item without any tag lookup, filling the
 * screen's shared trackInfo fields before the dialog is shown.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * Shows dialog 2 with only the item's title and description, the same end state as a null
 * TrackInfo.
 */
final class Audio276085_ShowTrackInfoTask implements Runnable {
	final Audio276085 activity;
	final /* synthetic */ AudioItem audioItem;

	Audio276085_ShowTrackInfoTask(Audio276085 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Here resetTrackInfoState runs before the fields are filled, whereas the ready callback
		// calls it after they are set.
		this.activity.resetTrackInfoState();
		this.activity.trackInfoTitle = this.audioItem.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.audioItem.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
