package com.evlanex.kicaumasterburungmantenan;

/**
 * Shows the info dialog with only the item's own title and description. Unlike
 * TrackInfoReadyCallback, the menu is refreshed before showingTrackInfo is set.
 */
final class ShowTrackInfoTask implements Runnable {

        final Audio276088 audio;
        final AudioItem audioitem;

        ShowTrackInfoTask(Audio276088 audio, AudioItem aItem) {

            this.audio = audio;
            this.audioitem = aItem;
        }

        @Override
        public final void run() {
            // 3: "getting track info" dialog, 2: track info dialog
            audio.removeDialog(3);
            audio.resetTrackInfo();

            audio.refreshTrackInfoMenu();

            audio.trackInfoTitle = audioitem.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = audioitem.description;

            audio.updateTrackInfoViews();

            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }
