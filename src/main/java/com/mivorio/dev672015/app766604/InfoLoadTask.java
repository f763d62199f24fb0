/*
 * Subclasses supply doInBackground, and the result goes to the Callback on the main thread.
 */
package com.mivorio.dev672015.app766604;

import android.os.AsyncTask;

/** Loads a PlaybackItem off the main thread and hands it to its callback, unless cancelled first. */
public abstract class InfoLoadTask<P> extends AsyncTask<P, Void, PlaybackItem> {

    public interface Callback {
        void onInfoLoaded(PlaybackItem result);
    }

    private final Callback callback;

    protected InfoLoadTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(PlaybackItem result) {
        // AsyncTask skips onPostExecute for a cancelled task, so the callback never sees a
        // cancelled load.
        callback.onInfoLoaded(result);
    }
}
