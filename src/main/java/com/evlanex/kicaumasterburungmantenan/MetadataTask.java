/*
 * Fetches a stream server's status page on a worker thread and turns its seven comma-separated
 * values into a PlaylistContent. Every failure path goes through fail, which stores the message
 * and code and returns null, and onPostExecute on the UI thread then sends either the content or
 * that stored error to the single callback.
 */
package com.evlanex.kicaumasterburungmantenan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast v1 status page, /7.html on the stream's host and port. Its
 * body holds "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class MetadataTask extends BaseInfoTask<String> {

    /**
     * Exactly one method is called a run, on the UI thread. Codes -1 (no status line) and -3 (a
     * status line that cannot be read) mean the page itself is unusable; -2 (no connection) and
     * HTTP status codes are passing failures.
     */
    public interface LoadCallback {
        void onLoaded(PlaylistContent content);
        void onError(String message, int code);
    }

    private final LoadCallback callback;
    private String errorMessage;
    private int errorCode;

    public MetadataTask(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        String page;
        try {
            URL stream = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try {
                // A SHOUTcast server sends the stream itself, not the page, to a player.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    return fail(connection.getResponseMessage(), code);
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    page = out.toString("ISO-8859-1");
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // Bad URLs, connection failures and read errors all end here with code -2; a null
            // message becomes the text "null".
            return fail(String.valueOf(e.getMessage()), -2);
        }

        // Tags are stripped first, and the split stops at 7 parts so commas in the song title
        // survive: "12,1,40,100,35,128,A, B" gives the title "A, B". An empty page splits into one
        // part and fails with -1.
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return fail(page, -1);
        }
        try {
            // The title is kept untrimmed; only the six numbers are trimmed before parsing.
            PlaylistContent content = new PlaylistContent(values[6]);
            content.currentListeners = Integer.parseInt(values[0].trim());
            content.status = Integer.parseInt(values[1].trim());
            content.peakListeners = Integer.parseInt(values[2].trim());
            content.maxListeners = Integer.parseInt(values[3].trim());
            content.uniqueListeners = Integer.parseInt(values[4].trim());
            content.bitrate = Integer.parseInt(values[5].trim());
            return content;
        } catch (NumberFormatException e) {
            return fail(page, -3);
        }
    }

    private Object fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            callback.onLoaded((PlaylistContent) result);
        } else {
            callback.onError(errorMessage, errorCode);
        }
    }
}
