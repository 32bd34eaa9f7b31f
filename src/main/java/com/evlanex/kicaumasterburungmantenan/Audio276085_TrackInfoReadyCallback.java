/*
 * Turns a tag lookup result for one item on Audio276085 into the contents of dialog 2. The
 * screen's trackInfo fields are shared state that refreshTrackInfoViews reads, so every field is
 * written, with blanks where nothing is known, before the views are refreshed and the dialog is
 * opened.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * Fills the activity's track info fields from a lookup, then swaps dialog 3 for dialog 2.
 */
final class Audio276085_TrackInfoReadyCallback implements TrackInfoCallback {
    final Audio276085 activity;
    final /* synthetic */ AudioItem audioItem;

    Audio276085_TrackInfoReadyCallback(Audio276085 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before any field changes.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result leaves artist, album and details as empty strings rather than null. Title
        // and description always come from the audio item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked whatever the result, so a value left by an earlier item
        // is not shown.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.refreshTrackInfoViews();
        // showingTrackInfo is set only after the views are refreshed, and dialog 2 is shown last.
        this.activity.showingTrackInfo = true;
        this.activity.resetTrackInfoState();
        this.activity.showDialog(2);
    }
}
