/*
 * Fills audio's track-info fields from one item and the delivered TrackInfo, refreshes the views
 * and opens the track info dialog. Title and description always come from the item, while artist,
 * album and year come from trackInfo.
 */
package com.evlanex.kicaumasterburungmantenan;

 final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Audio276088 audio;
        final AudioItem item;

        TrackInfoReadyCallback(Audio276088 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {

            // 3: "getting track info" dialog, 2: track info dialog
            audio.removeDialog(3);
            audio.resetTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null trackInfo still opens the dialog, with artist, album and year left blank.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            audio.showingTrackInfo = true;
            audio.clearTrackInfoTask();
            audio.showDialog(2);
        }
    }
