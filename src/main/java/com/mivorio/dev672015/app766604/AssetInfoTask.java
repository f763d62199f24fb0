/*
 * Reads a bundled asset's metadata on a background thread, passing the retriever to
 * RemoteInfoTask.read to fill a PlaybackItem. Any runtime failure while reading gives an empty
 * item instead.
 */
package com.mivorio.dev672015.app766604;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's own metadata; the task closes the descriptor it is given. */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaybackItem doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is used; the finally block releases the retriever and closes the
        // descriptor on every path, including the empty-item one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return RemoteInfoTask.read(retriever);
        } catch (RuntimeException e) {
            return PlaybackItem.empty();
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
