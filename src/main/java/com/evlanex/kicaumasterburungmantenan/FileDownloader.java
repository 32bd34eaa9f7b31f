/*
 * An unbound service that runs each download on its own thread: onStartCommand sorts intents into
 * starts, cancels and empty requests, download writes to a temp file and renames it to TO_PATH,
 * and every outcome is posted to the main thread as a broadcast. Static sets shared with the
 * worker threads track which uris run and which were asked to stop, and the service stops itself
 * once none run.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a worker thread. An intent with no action starts a
 * download, action CANCEL stops the download of FROM_URI. The outcome goes out as a broadcast:
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.evlanex.kicaumasterburungmantenan.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** Uris being downloaded, and those of them asked to stop. */
    private static final Set<String> running = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /** The open connection of each running download, closed by a cancel that comes before the data. */
    private static final java.util.Map<String, HttpURLConnection> connections = new java.util.concurrent.ConcurrentHashMap<String, HttpURLConnection>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The newest startId; stopSelf with it stops the service only if no later start request has
     * arrived in the meantime.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent != null ? intent.getStringExtra(PREFIX + "extra.FROM_URI") : null;
        // An intent that is null or lacks FROM_URI starts nothing; it only lets an idle service
        // stop.
        if (fromUri == null || fromUri.length() == 0) {
            stopWhenIdle();
        }
        else if (ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel for a uri that is not running is ignored; otherwise the flag ends the copy
            // loop at its next check, and the disconnect runs on a new thread rather than in this
            // main-thread callback.
            if (running.contains(fromUri)) {
                cancelled.add(fromUri);
                final HttpURLConnection connection = connections.get(fromUri);
                if (connection != null) {
                    new Thread(connection::disconnect, "FileDownloader").start();
                }
            }
        }
        else if (intent.getAction() == null && running.add(fromUri)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                }
            }, "FileDownloader").start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        boolean autoplay = request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        boolean overwrite = request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
        ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

        Intent result = result("DOWNLOADING", fromUri, toPath);
        broadcast(result);

        File target = new File(toPath);
        File temp = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // a complete file is already there and must not be overwritten
            if (overwrite || !target.exists()) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connections.put(fromUri, connection);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                // Keeps only the media type, lower-cased: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" before the check against UNACCEPTABLE_MIME_TYPES, and no header
                // gives "".
                String mimeType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }

                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(temp);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The cancel flag is checked before every read, so a cancel stops the copy
                    // after at most one more 8 KB block.
                    while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A cancelled copy is turned into an exception, so the catch below deletes the
                // partial temp file and reports CANCELLED.
                if (cancelled.contains(fromUri)) {
                    throw new IOException("cancelled");
                }
                // Writing to the temp file and renaming only a complete one means TO_PATH never
                // holds a partial download.
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to write " + toPath);
                }
            }
            // Also reached with no network work at all when the target exists and overwrite is
            // false.
            result = result("DOWNLOADED", fromUri, toPath);
            result.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
            broadcast(result);
        } catch (IOException | RuntimeException e) {
            temp.delete();
            // cancelled still holds the uri here because the finally clears it only afterwards;
            // any failure of a cancelled download, including one caused by the disconnect, is
            // reported as CANCELLED rather than ERROR.
            if (cancelled.contains(fromUri)) {
                broadcast(result("CANCELLED", fromUri, toPath));
                return;
            }
            result = result("ERROR", fromUri, toPath);
            result.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast(result);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Clearing the uri from all three sets lets a later intent start it afresh.
            connections.remove(fromUri);
            cancelled.remove(fromUri);
            running.remove(fromUri);
            // Posted after this download's broadcasts, so the main thread sends them before
            // stopWhenIdle may stop the service.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopWhenIdle();
                }
            });
        }
    }

    private void stopWhenIdle() {
        if (running.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private Intent result(String name, String fromUri, String toPath) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        return intent;
    }

    /** Broadcasts from the main thread, as the service's own callbacks do. */
    private void broadcast(final Intent intent) {
        // Main-looper posts run in order, so DOWNLOADING always goes out before the final
        // broadcast of the same download.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                sendBroadcast(intent);
            }
        });
    }
}
