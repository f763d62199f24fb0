/*
 * Gives playback settings as fixed values. The context is taken but never read, so every caller
 * gets STREAM.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;

/** The app's playback preferences. */
public final class PodcastPreferences {

    /**
     * Static access only; no instances.
     */
    private PodcastPreferences() {
    }

    /** Remote tracks are streamed from their location; there is no other mode to choose. */
    public static StreamingMode getStreamingMode(Context context) {
        return StreamingMode.STREAM;
    }
}
