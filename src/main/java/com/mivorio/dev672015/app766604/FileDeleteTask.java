/*
 * Runs File.delete for the first path given to execute on a worker thread, then passes the result
 * to the listener on the main thread.
 */
package com.mivorio.dev672015.app766604;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onResult(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. The result is false when the file was missing or could not be
        // deleted.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
