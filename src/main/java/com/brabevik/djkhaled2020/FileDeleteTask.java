/*
 * Deletes the first given path on a worker thread, then hands the outcome to the callback on the
 * main thread.
 */
package com.brabevik.djkhaled2020;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteComplete(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Counts as success only when delete reports true and the file is gone afterwards; a
        // missing file gives false.
        return file.delete() && !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onDeleteComplete(successful);
    }
}
