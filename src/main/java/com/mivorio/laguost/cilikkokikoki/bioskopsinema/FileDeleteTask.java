package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells the callback, on the main thread, whether it went. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onResult(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
