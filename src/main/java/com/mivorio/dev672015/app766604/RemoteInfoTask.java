/*
 * Opens a track location on the task's background thread and returns its embedded title and
 * bitrate as a PlaybackItem. Any failure to open or read the source yields the empty item rather
 * than an exception. The retriever is released on every path. read and release are package-level
 * statics that work on any retriever passed in.
 */
package com.mivorio.dev672015.app766604;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the own metadata of a file at a location (remote address or cached file path). */
public class RemoteInfoTask extends InfoLoadTask<String> {

    public RemoteInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaybackItem doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used. A location the retriever cannot open throws a
            // RuntimeException, which the catch below turns into the empty item.
            retriever.setDataSource(params[0]);
            return read(retriever);
        } catch (RuntimeException e) {
            return PlaybackItem.empty();
        } finally {
            release(retriever);
        }
    }

    /** The title and bitrate the file holds, or the empty item when it holds neither. */
    static PlaybackItem read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return PlaybackItem.empty();
        }
        PlaybackItem item = new PlaybackItem();
        if (title != null) {
            item.streamTitle = title;
        }
        if (bitrate != null) {
            // The stored bitrate is in bits per second, so dividing by 1000 gives kbps: "128000"
            // becomes 128. A non-numeric value throws NumberFormatException, and doInBackground's
            // catch then returns the empty item.
            item.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
        }
        return item;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // A failure while releasing is dropped, so it cannot replace the result already
            // chosen.
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
        }
    }
}
