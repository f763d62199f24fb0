/*
 * Drives AudioCacheService under Robolectric against a LocalServer that serves one audio file and
 * one HTML page. Setup binds the service and records two things: every AudioCache broadcast as
 * "action value", and every listener status name. start posts an action intent straight to
 * onStartCommand. run then plays the framework's part: it builds each started downloader, saver or
 * loader service and calls onHandleIntent synchronously until no started intent remains. The tests
 * cover downloads and cache hits, refused content and offline requests, cancellation, deletion,
 * and saving, loading and switching cache files.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, extra and class names below.
     */
    private static final String P = "com.mivorio.dev672015.app766604.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** AudioCache broadcasts as "ACTION value", the value being the first extra there of those below. */
    private final List<String> heard = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private LocalServer server;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // The HTML page lets a test see a download refused by content type.
        server = new LocalServer(0).serve("/a.mp3", "audio/mpeg", "ID3-audio").serve("/page", "text/html", "<html/>");
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        // Registered as not exported, so only broadcasts sent from within the app reach it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the last dotted segment, so "...broadcast.DOWNLOADED" becomes
                // "DOWNLOADED".
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // Order matters: the first key present wins. A broadcast carrying both STATUS and
                // FROM_URI is recorded with its status only.
                for (String k : new String[] {"STATUS", "FROM_URI", "FILENAME", "ERROR_MESSAGE", "FILE"})
                    if (i.hasExtra(P + "extra." + k)) {
                        heard.add(a + " " + i.getStringExtra(P + "extra." + k));
                        break;
                    }
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        Intent bind = new Intent(app, AudioCacheService.class);
        // The service is created but not started. onBind hands back the binder, whose serviceRef
        // gives the live instance.
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) Robolectric.buildService(AudioCacheService.class, bind)
                .create().get().onBind(bind);
        cache = (AudioCacheService) binder.serviceRef.get();
        cache.setListener((file, status) -> statuses.add(status.name()));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void start(String action, String key, String value) {
        // Calls onStartCommand directly with start id 1 instead of going through startService.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + key, value), 0, 1);
    }

    /** Hands each started intent to its service as Android would, until none is left. */
    private List<String> run() {
        List<String> started = new ArrayList<>();
        for (Intent i; ; ) {
            // Idling first delivers queued broadcasts and posted work, which may start further
            // services before the next one is taken.
            shadowOf(Looper.getMainLooper()).idle();
            if ((i = shadowOf(app).getNextStartedService()) == null)
                return started;
            String cls = i.getComponent().getShortClassName();
            // Each entry reads "ClassName filename", such as "AudioCacheLoader one.dat"; the
            // filename is null for intents that carry none.
            started.add(cls.substring(cls.lastIndexOf('.') + 1) + " " + i.getStringExtra(P + "extra.FILENAME"));
            // Anything that is neither the downloader nor the saver is taken to be the loader.
            if (cls.endsWith("FileDownloader"))
                Robolectric.buildService(FileDownloader.class, i).create().get().onHandleIntent(i);
            else if (cls.endsWith("AudioCacheSaver"))
                Robolectric.buildService(AudioCacheSaver.class, i).create().get().onHandleIntent(i);
            else
                Robolectric.buildService(AudioCacheLoader.class, i).create().get().onHandleIntent(i);
        }
    }

    @Test
    public void downloadsOnceIntoTheCacheAndTellsEachStatus() throws Exception {
        String url = server.url("/a.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        run();
        String path = cache.getFilePath(url);
        assertEquals("ID3-audio", new String(Files.readAllBytes(new File(path).toPath())));
        // The cached copy lives under the app's external cache directory.
        assertTrue(path.startsWith(app.getExternalCacheDir().getPath()));
        assertTrue(cache.isCached(url));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        // Every status change is broadcast as STATUS_CHANGE and heard before the downloader's own
        // broadcast of the same stage.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING " + url,
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED " + url), heard);

        heard.clear();
        // For a cached URL, downloadFile returns true, starts no service and does not fetch again,
        // so the server count stays at 1.
        assertTrue(cache.downloadFile(url, false, false));
        assertEquals(List.of(), run());
        assertEquals(1, (int) server.hits.get("/a.mp3"));
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE " + url), heard);

        // A folder as the target takes the file under the URL's name.
        File folder = new File(app.getCacheDir(), "folder");
        assertTrue(folder.mkdirs());
        // FileDownloader is driven on its own, outside the cache, with TO_PATH naming an existing
        // folder.
        Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", folder.getPath());
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        assertEquals("ID3-audio", new String(Files.readAllBytes(new File(folder, "a.mp3").toPath())));
    }

    @Test
    public void refusesAnHtmlPageAndQueuesNothingOffline() {
        String url = server.url("/page");
        start("DOWNLOAD", "FROM_URI", url);
        run();
        // The HTML content type ends the download in ERROR, and no file is left at the cache path.
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(heard.contains("ERROR Unacceptable content-type."));

        // With no active network, downloadFile returns false, starts no service and adds no item.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        String other = server.url("/a.mp3");
        assertFalse(cache.downloadFile(other, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(other));
    }

    @Test
    public void cancelsARunningDownload() {
        String url = server.url("/a.mp3");
        cache.downloadFile(url, false, false);
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // The whole download runs now, but its broadcasts wait on the main looper until it is
        // idled.
        downloader.onHandleIntent(download);
        // Only the downloader's first broadcast, DOWNLOADING, has reached the cache when the cancel is asked for
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(CacheItem.Status.DOWNLOADING, cache.getStatus(url));
        cache.cancelDownload(url);
        // The cancel arrives as a second start intent, handed to the live downloader's
        // onStartCommand as the framework would.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        run();
        // Once the queued broadcasts drain, the item ends CANCELLED and no ERROR was ever
        // broadcast.
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(url));
        assertFalse(heard.toString().contains("ERROR"));
    }

    @Test
    public void deletesACachedFileOrTellsWhyNot() throws Exception {
        // AsyncTasks run inline, so the delete finishes inside run.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String url = server.url("/a.mp3");
        cache.downloadFile(url, false, false);
        run();
        String path = cache.getFilePath(url);
        heard.clear();
        start("DELETE", "FROM_URI", url);
        run();
        assertFalse(new File(path).exists());
        // Deleting removes the file but keeps the item, now READY and no longer cached.
        assertEquals(CacheItem.Status.READY, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertEquals(List.of("STATUS_CHANGE READY", "DELETED " + url), heard);

        // A directory that is not empty, set as the item's path, cannot be deleted.
        File full = new File(app.getExternalCacheDir(), "full");
        assertTrue(new File(full, "x").mkdirs());
        cache.setPath(url, full.getPath());
        cache.setCompleted(url, true);
        heard.clear();
        // deleteFile returns true even though this delete fails. The failure comes later as an
        // ERROR broadcast naming the path, and the item stays cached.
        assertTrue(cache.deleteFile(url));
        run();
        assertEquals(List.of("ERROR " + app.getString(R.string.unable_to_delete_file, full.getPath())), heard);
        assertTrue(cache.isCached(url));
    }

    @Test
    public void savesThenLoadsTheMapAndSwitchesCachesSaveFirst() {
        String url = server.url("/a.mp3");
        start("LOAD_CACHE", "FILENAME", "one.dat");
        assertEquals(List.of("AudioCacheLoader one.dat"), run());
        cache.setPositionAndStatus(url, 42, CacheItem.Status.PAUSED);
        cache.setCompleted(url, true);
        start("SAVE_CACHE", "FILENAME", "one.dat");
        run();
        // Changed after the explicit save, so only a later save can store position 7.
        cache.setPositionAndStatus(url, 7, CacheItem.Status.STOPPED);
        run();
        heard.clear();
        statuses.clear();
        cache.requestCache("two.dat");
        // Switching files saves the current map under its own name before loading the new one.
        assertEquals(List.of("AudioCacheSaver one.dat", "AudioCacheLoader two.dat"), run());
        assertFalse(cache.hasItem(url));
        cache.requestCache("one.dat");
        run();
        CacheItem item = cache.getItem(url);
        // Position 7 and STOPPED were set after the explicit save, so they reached one.dat through
        // the save made by the switch.
        assertEquals(7, item.position);
        assertEquals(CacheItem.Status.STOPPED, item.status);
        assertTrue(item.cached);
        assertEquals(List.of("SAVED one.dat", "LOADED two.dat", "SAVED two.dat", "LOADED one.dat"), heard);

        // the loaded map still reports status changes
        cache.setStatus(url, CacheItem.Status.PLAYING);
        run();
        assertEquals(List.of("PLAYING"), statuses);
        assertTrue(heard.contains("STATUS_CHANGE PLAYING"));
    }
}
