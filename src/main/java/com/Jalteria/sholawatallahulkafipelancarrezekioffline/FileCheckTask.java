package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    interface FileCheckCallback {
        void onComplete(boolean success);
    }

    private final FileCheckCallback callback;

    FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        file.delete();
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        callback.onComplete(gone);
    }
}
