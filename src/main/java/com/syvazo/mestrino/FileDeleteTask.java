package com.syvazo.mestrino;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and tells whether it is gone. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that was already missing counts as deleted, so the result is true whenever
        // nothing is left at the path.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread.
        callback.onDeleteFinished(success);
    }
}
