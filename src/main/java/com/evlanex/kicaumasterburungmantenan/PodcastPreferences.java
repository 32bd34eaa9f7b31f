/*
 * Returns a fixed player type, ignoring the context and any stored setting.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;

/** Playback preferences of the audio screens. */
public class PodcastPreferences {

    /** Tracks are always played by streaming them (from assets or by URL). */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
