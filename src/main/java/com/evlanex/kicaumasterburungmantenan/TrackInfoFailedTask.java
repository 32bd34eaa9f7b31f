/*
 * Closes the "getting track info" dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

        final Audio276088 audio;

        TrackInfoFailedTask(Audio276088 audio) {

            this.audio = audio;
        }

        @Override
        public final void run() {
            // 3: "getting track info" dialog
            audio.removeDialog(3);

            Toast.makeText(audio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
