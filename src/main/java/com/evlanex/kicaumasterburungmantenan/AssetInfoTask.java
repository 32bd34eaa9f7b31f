/*
 * Runs BaseInfoTask's tag reading on one bundled track: the first descriptor's stream and length
 * go to readTag, and the result reaches the callback in onPostExecute.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the ID3v1 tag of a bundled track through its AssetFileDescriptor (closed when done).
 */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        try {
            return readTag(afd.createInputStream(), afd.getLength());
        } catch (IOException e) {
            // A read failure gives an empty TrackInfo rather than null.
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
