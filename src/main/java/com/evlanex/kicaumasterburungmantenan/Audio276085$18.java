package com.evlanex.kicaumasterburungmantenan;

/**
 * Shows dialog 2 with only the item's title and description, the same end state as a null
 * TrackInfo.
 */
final class Audio276085$18 implements Runnable {
	final Audio276085 activity;
	final /* synthetic */ AudioItem audioItem;

	Audio276085$18(Audio276085 tbs, AudioItem audioItem) {
		this.activity = tbs;
		this.audioItem = audioItem;
	}

	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.resetTrackInfoState();
		this.activity.infoTitle = this.audioItem.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoDetails = "";
		this.activity.infoExtra = "";
		this.activity.infoDescription = this.audioItem.description;
		this.activity.refreshTrackInfoViews();
		this.activity.infoLoaded = true;
		this.activity.showDialog(2);
	}
}
