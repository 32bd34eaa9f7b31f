/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, asset folder and sound type from prefixed extras. copyTrack writes the bytes into the
 * matching public directory, and addToMediaStore inserts a row whose uri is then set as the
 * default. Both outcomes are broadcast as PREFIX plus RINGTONE_SET or ERROR with the default
 * category, and a missing item or a live stream goes straight to ERROR.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * Ringtones, Notifications or Alarms folder, registers the copy with MediaStore and sets it
 * with RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the result actions, so senders and receivers must build names
     * from this same string.
     */
    private static final String PREFIX = "com.evlanex.kicaumasterburungmantenan.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the copy goes to Ringtones and becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure action and changes only after the default has actually been set.
        String result = "ERROR";
        if (item != null && !item.type.isLiveStream()) {
            try {
                Uri uri = addToMediaStore(copyTrack(item, folder, type), item, type);
                // insert can return null when the provider does not accept the row; then nothing
                // is set and ERROR is broadcast.
                if (uri != null) {
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                    result = "RINGTONE_SET";
                }
            } catch (IOException | SecurityException e) {
                Log.e("SetRingtoneService", "cannot set " + item.uri, e);
            }
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Copies an asset (under folder when one is set), a local file or an http(s) file into the
     * public folder of the sound type.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        // Any type other than alarm or notification, TYPE_ALL included, lands in the Ringtones
        // folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // The copy keeps the source's file name (for "birds/song.mp3" that is "song.mp3"), so
        // setting the same track again overwrites the earlier copy.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri);
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream; the loop also stops on 0.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Output is closed before input, and both are closed even when the copy throws.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private Uri addToMediaStore(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        // The DATA column holds the absolute path, which ties the row to the copied file.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file extension; it is null for an extension that
        // guessContentTypeFromName does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        // For each of the three known types exactly one of these flags is true; for any other type
        // all three are false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the internal or external audio table from the path.
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }
}
