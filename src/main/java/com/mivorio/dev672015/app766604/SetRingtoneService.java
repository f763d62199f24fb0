/*
 * Works through intents on the IntentService worker thread. Each intent names an AudioItem, an
 * optional asset folder and a ringtone type. The bytes come from the app's assets for an asset
 * item, otherwise from its URL. A media store row is inserted with flags for just that type, the
 * bytes are copied into it, and the new URI becomes the default for that type. The outcome goes
 * out as one of two broadcasts.
 */
package com.mivorio.dev672015.app766604;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's default ringtone, notification or alarm sound: enters a copy in the
 * media store, in the matching folder of external storage, and sets it as the default of that type. Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev672015.app766604.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error broadcast and changes only once the default has been set.
        String result = BROADCAST_ERROR;
        // The last path segment: "tones/beep.ogg" gives "beep.ogg". It names the entry and is the
        // basis of the MIME type guess.
        String name = item.location.substring(item.location.lastIndexOf('/') + 1);
        // Notification and alarm each get their own public folder; any other type value goes to
        // Ringtones.
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // Assets open by path from the asset root, so the folder is prefixed: folder "sounds" and
        // location "beep.ogg" open "sounds/beep.ogg". An empty or missing folder uses the location
        // alone.
        String asset = ((folder == null) || folder.isEmpty()) ? item.location : folder + "/" + item.location;
        // The source is opened before any row is inserted, so a source that cannot be opened gives
        // the error broadcast and leaves no entry.
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.location).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // Only the flag matching the type is true and IS_MUSIC is false, so the entry is
            // listed as that kind of sound and not as music.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // From Android 10 the media store places the file under the relative folder itself.
            // Earlier versions need the folder created and the absolute path put in DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI from insert skips the copy and the default, so the result stays the error
            // broadcast.
            if (uri != null) {
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8 KiB chunks until read returns -1 at end of stream.
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // Runs only after the output stream has closed, so the default points at a
                // complete file.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // Failures are only logged; listeners learn of them through the error broadcast.
            e.printStackTrace();
        }
        Intent broadcast = new Intent(result);
        // With the default category on the intent, a receiver's filter matches only if it also
        // lists that category.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

}
