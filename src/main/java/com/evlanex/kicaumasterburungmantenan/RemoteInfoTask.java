/*
 * Background task that picks its source from the uri's prefix, passes the stream and its reported
 * length to readTag, and hands the result to the callback in onPostExecute. Any IOException yields
 * an empty TrackInfo, so failures reach the callback as an object rather than as null.
 */
package com.evlanex.kicaumasterburungmantenan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v1 tag of a local file (a cached track) or of an http(s) uri.
 */
public class RemoteInfoTask extends BaseInfoTask<String> {

    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String uri = params[0];
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                try {
                    // Only the tag is wanted: a server that knows ranges sends just the last
                    // 128 bytes, any other sends the whole file.
                    connection.setRequestProperty("Range", "bytes=-128");
                    // With a range reply the content length is 128 rather than the file size, and
                    // it is -1 when the server sends none; readTag gets whichever was reported.
                    return readTag(connection.getInputStream(), connection.getContentLength());
                } finally {
                    connection.disconnect();
                }
            }
            File file = new File(uri);
            return readTag(new FileInputStream(file), file.length());
        } catch (IOException e) {
            return new TrackInfo();
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast expects readTag to produce a TrackInfo, as the error branch does.
        callback.onTrackInfo((TrackInfo) result);
    }
}
