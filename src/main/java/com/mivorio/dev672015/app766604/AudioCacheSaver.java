/*
 * Requests queue on the IntentService's single worker thread, so saves run one after another. The
 * map arrives as a parcelled extra and is written with AudioCacheMap.writeTo, in the form
 * AudioCacheLoader reads back.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map in AUDIO_CACHE to the application file named in FILENAME and answers with
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev672015.app766604.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev672015.app766604.extra.AUDIO_CACHE");
        Intent result = new Intent("com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.SAVED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, fileName);
        // MODE_PRIVATE replaces any earlier contents. An IOException while opening or writing
        // switches the reply to ERROR, and try-with-resources closes the stream either way.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.writeTo(out);
        } catch (IOException e) {
            result.setAction("com.mivorio.dev672015.app766604.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(result);
    }
}
