/*
 * Runs on the IntentService worker thread: the parcelled map from the request is written by
 * AudioCacheMap.write to a private file opened with MODE_PRIVATE, which replaces any earlier
 * content. The result starts as SAVED and becomes ERROR on any I/O or runtime failure. It repeats
 * the filename and is sent from the main thread.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map of extra.AUDIO_CACHE to the cache index named by extra.FILENAME in the app's
 * private files and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.evlanex.kicaumasterburungmantenan.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra(PREFIX + "extra.AUDIO_CACHE");
        final Intent result = new Intent(PREFIX + "AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        try {
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
            try {
                // A missing map extra makes this a NullPointerException, reported as ERROR; a
                // failure part way through leaves what was already written in the file.
                map.write(out);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "AudioCacheSaver.broadcast.ERROR");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(result);
            }
        });
    }
}
