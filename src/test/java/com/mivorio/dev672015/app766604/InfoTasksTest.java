/*
 * Tests the background tasks that fill a PlaybackItem: AudioDialogCallbacks reads a live stream's
 * status page, while RemoteInfoTask and AssetInfoTask read media metadata through
 * ShadowMediaMetadataRetriever. Each task is started with execute, waited on with get, and then
 * the main looper is idled so its result reaches the callback, which stores it in delivered. When
 * nothing can be read the tasks deliver the shared PlaybackItem.empty(), checked with assertSame
 * as one instance.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    private PlaybackItem delivered;
    private final InfoLoadTask.Callback callback = result -> delivered = result;

    /** Waits for the task, then delivers its result on the main looper. */
    private PlaybackItem run(AsyncTask<?, ?, ?> task) throws Exception {
        // Cleared first, so a task that never calls back leaves null.
        delivered = null;
        task.get();
        // get only waits for the background work; the result is delivered through the main looper,
        // and until it is idled delivered is still null.
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void liveStreamTaskReadsTheStatusLineOfItsServer() throws Exception {
        // Port 0 picks a free port, and url reports the one actually bound.
        try (LocalServer server = new LocalServer(0)) {
            // Only /7.html is served while the task is given /stream.mp3, so the task finds the
            // status page by itself. The seven fields are current listeners, status, peak, max,
            // unique, bitrate and title, and the title keeps its own comma.
            server.serve("/7.html", "text/html",
                    "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>");
            PlaybackItem p = run(new AudioDialogCallbacks(callback).execute(server.url("/stream.mp3")));
            assertEquals(3, p.currentListeners);
            assertEquals(1, p.status);
            assertEquals(9, p.peakListeners);
            assertEquals(100, p.maxListeners);
            assertEquals(2, p.uniqueListeners);
            assertEquals(128, p.bitrate);
            assertEquals("Band - Song, live", p.getStreamTitle());
        }
    }

    @Test
    public void liveStreamWithoutStatusLineGivesTheEmptyItem() throws Exception {
        String location;
        try (LocalServer server = new LocalServer(0)) {
            server.serve("/7.html", "text/html", "<html><body>Not a status line</body></html>");
            location = server.url("/stream.mp3");
            assertSame(PlaybackItem.empty(), run(new AudioDialogCallbacks(callback).execute(location)));
        }
        // After the server is closed, the same location still gives the empty item.
        assertSame(PlaybackItem.empty(), run(new AudioDialogCallbacks(callback).execute(location)));
    }

    @Test
    public void fileTasksReadTheFilesOwnMetadata() throws Exception {
        String location = "http://127.0.0.1:1/song.mp3";
        // The shadow retriever answers for this exact location string.
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        PlaybackItem p = run(new RemoteInfoTask(callback).execute(location));
        assertEquals("Song", p.getStreamTitle());
        // 192000 becomes 192, so the task reports the bitrate as the metadata value divided by
        // 1000.
        assertEquals(192, p.bitrate);

        File file = File.createTempFile("song", ".mp3");
        // 64 zero bytes give the descriptor a real file of the length it claims.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The metadata is keyed by the same descriptor, offset 0 and length 64 that the
        // AssetFileDescriptor covers; 64000 is reported as 64.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), 0, 64),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        assertEquals(64, run(new AssetInfoTask(callback).execute(afd)).bitrate);
    }

    @Test
    public void fileTasksGiveTheEmptyItemWhenNothingCanBeRead() throws Exception {
        // A location with no metadata registered gives the empty item.
        assertSame(PlaybackItem.empty(), run(new RemoteInfoTask(callback).execute("/nothing/known.mp3")));
        String broken = "/broken.mp3";
        // A source that throws when it is set gives the empty item too.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        assertSame(PlaybackItem.empty(), run(new RemoteInfoTask(callback).execute(broken)));
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        AudioDialogCallbacks task = new AudioDialogCallbacks(callback);
        task.execute("http://127.0.0.1:1/stream.mp3");
        // Cancelled right after starting: get then throws CancellationException, which is
        // expected, and idling afterwards shows that no result was posted.
        task.cancel(true);
        try {
            task.get();
        } catch (CancellationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered);
    }
}
