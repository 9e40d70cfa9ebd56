/*
 * Runs one file deletion on an AsyncTask worker and tells its callback on the main thread whether
 * the file is absent afterwards.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        // Success is judged by whether the file still exists, not by delete's return value, so a
        // file that was already missing counts as deleted.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        callback.onComplete(gone);
    }
}
