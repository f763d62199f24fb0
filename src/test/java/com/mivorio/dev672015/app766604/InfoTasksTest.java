package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    private PlaybackItem delivered;
    private final InfoLoadTask.Callback callback = result -> delivered = result;

    /** Waits for the task, then delivers its result on the main looper. */
    private PlaybackItem run(AsyncTask<?, ?, ?> task) throws Exception {
        delivered = null;
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void liveStreamTaskReadsTheStatusLineOfItsServer() throws Exception {
        try (LocalServer server = new LocalServer(0)) {
            server.serve("/7.html", "text/html",
                    "<html><body>3,1,9,100,2,128,Band - Song, live</body></html>");
            PlaybackItem p = run(new AudioDialogCallbacks(callback).execute(server.url("/stream.mp3")));
            assertEquals(3, p.currentListeners);
            assertEquals(1, p.status);
            assertEquals(9, p.peakListeners);
            assertEquals(100, p.maxListeners);
            assertEquals(2, p.listenerCapacity);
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
        assertSame(PlaybackItem.empty(), run(new AudioDialogCallbacks(callback).execute(location)));
    }

    @Test
    public void cancelledTaskDoesNotCallBack() throws Exception {
        AudioDialogCallbacks task = new AudioDialogCallbacks(callback);
        task.execute("http://127.0.0.1:1/stream.mp3");
        task.cancel(true);
        try {
            task.get();
        } catch (CancellationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered);
    }
}
