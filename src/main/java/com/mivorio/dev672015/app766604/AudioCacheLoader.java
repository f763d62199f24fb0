/*
 * Each request runs on the IntentService worker thread, one at a time. The reply always echoes the
 * requested file name so a receiver can tell which file answered. The map travels back as a
 * Parcelable built by AudioCacheMap.readFrom.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map from the application file named in FILENAME and answers with LOADED and
 * the map, or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev672015.app766604.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev672015.app766604.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent result = new Intent("com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // FileNotFoundException must be caught before IOException, of which it is a subclass. Any
        // other read or format failure, including an unknown status name that readFrom rethrows as
        // IOException, switches the action to ERROR and leaves the map out.
        try (InputStream in = openFileInput(fileName)) {
            result.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        } catch (IOException e) {
            result.setAction("com.mivorio.dev672015.app766604.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
