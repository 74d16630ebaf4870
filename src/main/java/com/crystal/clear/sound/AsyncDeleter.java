package com.crystal.clear.sound;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the calling thread and reports on the main thread.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        /**
         * @param success true when every file is gone
         */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onComplete(success);
    }
}
