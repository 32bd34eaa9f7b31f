/*
 * Deletes each given path on a background thread and hands one success flag to the optional
 * callback on the UI thread.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the UI thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean isSuccess);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // delete() comes first, so every path is tried even after a failure; the result is
            // true only if all deletions succeeded, and true when no paths are given.
            deleted = new File(path).delete() && deleted;
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted);
        }
    }
}
