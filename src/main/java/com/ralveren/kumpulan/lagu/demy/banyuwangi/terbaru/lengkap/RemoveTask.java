/*
 * doInBackground deletes only paths[0] on a worker thread and passes File.delete's result to
 * onPostExecute, which hands it to the callback on the main thread. False means the file was not
 * deleted, which includes the case where it did not exist.
 */
package com.ralveren.kumpulan.lagu.demy.banyuwangi.terbaru.lengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports back on the main thread.
 */
class RemoveTask extends AsyncTask<String, Void, Boolean> {
    interface RemoveCallback {
        void onRemoved(boolean success);
    }

    private final RemoveCallback callback;

    RemoveTask(RemoveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onRemoved(success);
    }
}
