/*
 * Runs on the IntentService worker thread: it opens the private file, lets AudioCacheMap.read fill
 * a fresh map, and sets the broadcast's outcome by how the read ended. The result intent always
 * repeats the filename so a receiver can tell which index it concerns, and it is sent from the
 * main thread.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index named by extra.FILENAME from the app's private files and broadcasts
 * LOADED with the map (an empty one when there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.evlanex.kicaumasterburungmantenan.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String outcome = "LOADED";
        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(PREFIX + "extra.FILENAME", filename);
        AudioCacheMap map = new AudioCacheMap();
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                map.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // first run: nothing cached yet, the map stays empty
        } catch (IOException | RuntimeException e) {
            // A map left half read by a failure is dropped, since ERROR carries no map extra.
            outcome = "ERROR";
        }
        result.setAction(PREFIX + "AudioCacheLoader.broadcast." + outcome);
        if (outcome.equals("LOADED")) {
            result.putExtra(PREFIX + "extra.AUDIO_CACHE", map);
        }
        // Posting to the main looper sends the broadcast from the main thread rather than from the
        // worker thread that did the reading.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(result);
            }
        });
    }
}
