package com.evlanex.kicaumasterburungmantenan;

 /**
  * Routes a finished track-info lookup for one item back to audio. Errors show nothing, and only
  * the codes -1 and -3 record the item's uri as a bad one.
  */
 final class TrackInfoLoadListener implements MetadataTask.LoadCallback {

        final Audio276088 audio;
        final AudioItem item;

        TrackInfoLoadListener(Audio276088 audio, AudioItem item) {

            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onLoaded(PlaylistContent loadResult) {
            audio.showTrackInfo(item, loadResult);
        }

        @Override
        public final void onError(String message, int code) {

            // Only these error codes mark the item's uri as bad
            switch (code) {
                case -3:
                case -1:
                    audio.lastBadStatusUri = item.uri;
                    break;
                default:
                    break;
            }
        }
    }
