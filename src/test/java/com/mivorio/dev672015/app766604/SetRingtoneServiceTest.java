/*
 * Starts SetRingtoneService with a track, its folder and a sound type in the extras, as the
 * screens do. The job runs through a direct onHandleIntent call. The receiver registered before
 * each test records every broadcast action with its prefix removed, and idling the main looper
 * after each job delivers them. defaultSound then follows the URI that RingtoneManager reports for
 * the type into the media store, checks the stored bytes and returns the entry's RELATIVE_PATH.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, with the track, its folder and a sound type. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The same prefix names both the extras and the broadcast actions.
     */
    private static final String P = "com.mivorio.dev672015.app766604.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // All of an intent's categories must be in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                events.add(i.getAction().substring(P.length()));
            }
        }, filter);
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Only onCreate runs; onHandleIntent is then called directly, so the job completes before
        // idling.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the queued broadcasts into events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The bytes of the media store entry that is now the default sound of the type, and its folder. */
    private String defaultSound(int type, byte[] expected) throws Exception {
        // The default for the type is read back from the system settings, which is where the
        // service must have stored its new entry.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(expected, in.readAllBytes());
        }
        try (Cursor c = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
            // The URI names a single entry, so the first row is the one read.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void setsABundledTrackAsTheNotificationSound() throws Exception {
        set(new AudioItem("chime.wav", "Chime", "", AudioItem.Type.ASSET), "Audio280983", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of("RINGTONE_SET"), events);
        try (InputStream in = app.getAssets().open("Audio280983/chime.wav")) {
            // The bundled file is read from the assets under folder/filename, and its bytes must
            // equal the new notification sound, filed under Notifications.
            assertEquals("Notifications", defaultSound(RingtoneManager.TYPE_NOTIFICATION, in.readAllBytes()));
        }
    }

    @Test
    public void copiesARemoteTrackAndReportsOneThatCannotBeFetched() throws Exception {
        // Port 0 lets the server take any free port, and server.url builds addresses on it.
        try (LocalServer server = new LocalServer(0).serve("/tone.wav", "audio/wav", "RIFF")) {
            set(new AudioItem(server.url("/tone.wav"), "Tone", "", AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_ALARM);
            // The remote bytes must be copied into a new media entry filed under Alarms.
            assertEquals("Alarms", defaultSound(RingtoneManager.TYPE_ALARM, "RIFF".getBytes()));
            set(new AudioItem(server.url("/gone.wav"), "Gone", "", AudioItem.Type.REMOTE), "", RingtoneManager.TYPE_ALARM);
        }
        // /gone.wav was never served, so the second job broadcasts ERROR after the first one's
        // RINGTONE_SET.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), events);
    }
}
