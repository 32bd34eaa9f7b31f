package com.evlanex.kicaumasterburungmantenan;

 /**
  * Routes a finished track-info lookup for one item back to audio. Errors show nothing, and only
  * some codes record the returned text.
  */
 final class TrackInfoLoadListener implements MetadataTask.LoadCallback {

        final Audio276088 audio;
        final AudioItem aItem;

        TrackInfoLoadListener(Audio276088 audio, AudioItem aItem) {

            this.audio = audio;
            this.aItem = aItem;
        }

        @Override
        public final void onLoaded(PlaylistContent loadResult) {
            audio.showTrackInfo(aItem, loadResult);
        }

        @Override
        public final void onError(String html, int message) {

            // Only these error codes keep the returned text
            switch (message) {
                case -3:
                case -1:
                    audio.lastBadHtml = aItem.uri;
                    break;
                default:
                    break;
            }
        }
    }
