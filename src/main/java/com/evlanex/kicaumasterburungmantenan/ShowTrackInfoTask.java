package com.evlanex.kicaumasterburungmantenan;

/**
 * Shows the info dialog with only the item's own title and description. Unlike
 * TrackInfoReadyCallback, clearTrackInfoTask runs before showingTrackInfo is set.
 */
final class ShowTrackInfoTask implements Runnable {

        final Audio276088 audio;
        final AudioItem item;

        ShowTrackInfoTask(Audio276088 audio, AudioItem item) {

            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // 3: "getting track info" dialog, 2: track info dialog
            audio.removeDialog(3);
            audio.resetTrackInfo();

            audio.clearTrackInfoTask();

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.updateTrackInfoViews();

            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
