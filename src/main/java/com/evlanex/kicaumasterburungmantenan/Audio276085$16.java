package com.evlanex.kicaumasterburungmantenan;

/**
 * Receives the playlist fetch result for one audio item and hands it to the activity.
 */
final class Audio276085$16 implements MetadataTask.LoadCallback {
	final Audio276085 activity;
	final /* synthetic */ AudioItem audioItem;

	Audio276085$16(Audio276085 tbs, AudioItem audioItem) {
		this.activity = tbs;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(PlaylistContent tempPlaylist) {
		this.activity.showTrackInfo(this.audioItem, tempPlaylist);
	}

	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the failing HTML on the activity. Any other status is
		// dropped.
		switch (status) {
			case -3:
			case -1:
				this.activity.lastBadHtml = this.audioItem.uri;
				break;
			default:
				break;
		}
		
	}
}
