/*
 * Bridges a MetadataTask fetch to Audio276085: loaded PlaylistContent goes straight to
 * showTrackInfo with the item this listener was built for, while an error can at most record that
 * item's uri in lastBadStatusUri.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * Receives the playlist fetch result for one audio item and hands it to the activity.
 */
final class Audio276085_TrackInfoLoadListener implements MetadataTask.LoadCallback {
	final Audio276085 activity;
	final /* synthetic */ AudioItem audioItem;

	Audio276085_TrackInfoLoadListener(Audio276085 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(PlaylistContent content) {
		this.activity.showTrackInfo(this.audioItem, content);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the item's uri on the activity. Any other code is
		// dropped.
		switch (code) {
			case -3:
			case -1:
				this.activity.lastBadStatusUri = this.audioItem.uri;
				break;
			default:
				break;
		}
		
	}
}
