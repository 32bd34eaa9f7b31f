/*
 * A single-method listener, so a caller may pass a lambda.
 */
package com.evlanex.kicaumasterburungmantenan;

/**
 * Receives the result of an AssetInfoTask or RemoteInfoTask, once a run, on the UI thread.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
