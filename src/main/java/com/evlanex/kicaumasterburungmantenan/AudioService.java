package com.evlanex.kicaumasterburungmantenan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder holding only what Playlist needs; the playback service itself is written by its own issue.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
