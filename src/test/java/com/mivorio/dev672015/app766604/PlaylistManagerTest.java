/*
 * Runs the same save, load, expand and cancel scenarios against four IntentService playlist
 * managers, then checks the Playlist stepping and identity rules those managers rely on. Each
 * manager is described by an M record: its class, the name used to build its action, broadcast and
 * preference names, and references to its static playlist setter and getter, status reader and
 * busy predicates. The run helper builds the service and calls onHandleIntent directly on the test
 * thread. It turns every preference write into a status callback, so a test can act partway
 * through a job. It collects broadcasts by idling the main looper once the job returns.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** The four playlist managers' jobs, each case run on each manager, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The trailing dot lets names be joined directly, e.g. PKG + "Audio280977" +
     * ".PlaylistManager.action." + "LOAD".
     */
    private static final String PKG = "com.mivorio.dev672015.app766604.";
    /**
     * Extra names carry no manager name, unlike actions, broadcasts and preference files, so all
     * four managers share these keys.
     */
    private static final String X = PKG + "PlaylistManager.extra.";

    /** A manager with its statics under its own names. */
    record M(Class<? extends IntentService> cls, String name, Consumer<Playlist> set, Supplier<Playlist> get,
             Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
             Predicate<ContextWrapper> expanding, Predicate<ContextWrapper> saving) {}

    /**
     * The second and fourth managers use isLoadingOrExpanding and isSavingOrExpanding, and the
     * third uses setLoadedPlaylist, getLoadedPlaylist and getStatus. The cancel test expects every
     * manager's loading predicate to hold during an expand, and its saving predicate to hold
     * exactly while expanding.
     */
    private static final M[] MANAGERS = {
        new M(Audio280977_PlaylistManager.class, "Audio280977", Audio280977_PlaylistManager::setCurrentPlaylist,
            Audio280977_PlaylistManager::getCurrentPlaylist, Audio280977_PlaylistManager::readStatus,
            Audio280977_PlaylistManager::isLoading, Audio280977_PlaylistManager::isExpanding, Audio280977_PlaylistManager::isSaving),
        new M(Audio280978_PlaylistManager.class, "Audio280978", Audio280978_PlaylistManager::setCurrentPlaylist,
            Audio280978_PlaylistManager::getCurrentPlaylist, Audio280978_PlaylistManager::readStatus,
            Audio280978_PlaylistManager::isLoadingOrExpanding, Audio280978_PlaylistManager::isExpanding,
            Audio280978_PlaylistManager::isSavingOrExpanding),
        new M(Audio280980_PlaylistManager.class, "Audio280980", Audio280980_PlaylistManager::setLoadedPlaylist,
            Audio280980_PlaylistManager::getLoadedPlaylist, Audio280980_PlaylistManager::getStatus,
            Audio280980_PlaylistManager::isLoading, Audio280980_PlaylistManager::isExpanding, Audio280980_PlaylistManager::isSaving),
        new M(Audio280983_PlaylistManager.class, "Audio280983", Audio280983_PlaylistManager::setCurrentPlaylist,
            Audio280983_PlaylistManager::getCurrentPlaylist, Audio280983_PlaylistManager::readStatus,
            Audio280983_PlaylistManager::isLoadingOrExpanding, Audio280983_PlaylistManager::isExpanding,
            Audio280983_PlaylistManager::isSavingOrExpanding),
    };

    private final Application app = RuntimeEnvironment.getApplication();

    private Intent job(M m, String action, String filename) {
        // The explicit component sends the intent to this manager class, and the action embeds the
        // manager's name.
        Intent intent = new Intent(PKG + m.name() + ".PlaylistManager.action." + action, null, app, m.cls());
        // A null filename adds no FILENAME extra, which is how CANCEL is built.
        return (filename == null) ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    /** EXPAND of the Audio280983 track arrays, saving after expanding, as that screen sends it. */
    private Intent expand(M m) {
        // Every manager expands the same Audio280983 arrays, so all four fetch the same remote
        // playlist.
        return job(m, "EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio280983_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio280983_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio280983_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio280983_track_types);
    }

    /**
     * Runs a job as the service's worker thread does, calling onStatus(service, status) at each status
     * it stores, and returns the broadcasts received, as "ACTION" or "ACTION:STATUS".
     */
    private List<String> run(M m, Intent job, BiConsumer<IntentService, PlaylistStatus> onStatus) throws Exception {
        // Only onCreate runs here. onStartCommand is never called, so the job runs solely through
        // the direct onHandleIntent call below.
        IntentService service = Robolectric.buildService(m.cls(), job).create().get();
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                String action = intent.getAction();
                // Only the text after the last dot is kept, e.g. action "...broadcast.ERROR" with
                // status ERROR_LOADING becomes "ERROR:ERROR_LOADING".
                got.add(action.substring(action.lastIndexOf('.') + 1) + ((status == null) ? "" : ":" + status));
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + m.name() + ".PlaylistManager.broadcast." + b);
        }
        // All of an intent's categories must be in the filter, so this lets broadcasts that carry
        // the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(receiver, filter);
        // The status readers report what the managers write to this preference file, so each write
        // signals a status change.
        SharedPreferences prefs = app.getSharedPreferences(PKG + m.name() + ".PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.OnSharedPreferenceChangeListener listener =
            (p, key) -> { if (onStatus != null) onStatus.accept(service, m.status().apply(app)); };
        prefs.registerOnSharedPreferenceChangeListener(listener);
        // The method is looked up on the manager class because the service is typed as
        // IntentService, whose onHandleIntent is not reachable from this package. The job runs
        // synchronously on this thread.
        m.cls().getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, job);
        // Removing the listener before idling stops later writes from reaching onStatus.
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // Broadcasts queued during the job are delivered to the receiver only when the main looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        app.unregisterReceiver(receiver);
        return got;
    }

    /** The status a finished step leaves, as the status reader and the is* helpers report it. */
    private void assertLeft(M m, PlaylistStatus status) {
        // The manager name is the assertion message, so a failure shows which of the four broke.
        assertEquals(m.name(), status, m.status().apply(app));
        // Once a step has finished, none of the busy predicates may still hold.
        assertFalse(m.loading().test(app) || m.expanding().test(app) || m.saving().test(app));
    }

    private Playlist list(String path, boolean fromResources) {
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(app);
        e.path = path;
        if (fromResources) {
            // fromResources returns an expander, so the result is assigned back before building.
            e = e.fromResources(app, R.array.Audio280980_track_files, R.array.Audio280980_track_titles,
                R.array.Audio280980_track_descriptions, R.array.Audio280980_track_types);
        }
        return e.build();
    }

    private Playlist list80() {
        return list("Audio280980/playlist_766604_672015_280980", true);
    }

    private Playlist skeleton83() {
        // This list has only a path and no tracks; the expand tests fill it from the remote
        // playlist.
        return list("Audio280983/playlist_766604_672015_280983", false);
    }

    @Test
    public void saveThenLoad_andEachLoadFailure() throws Exception {
        for (M m : MANAGERS) {
            Playlist saved = list80();
            // Index 2 is the last of list80's three tracks; the assertion after loading shows that
            // the current index survives a save and load.
            saved.setCurrentIndex(2);
            m.set().accept(saved);
            assertEquals(List.of("PLAYLIST_SAVED"), run(m, job(m, "SAVE", "p.json"), null));
            assertLeft(m, PlaylistStatus.SAVED);
            // Clearing the playlist first proves that the load itself sets it.
            m.set().accept(null);
            assertEquals(List.of("PLAYLIST_LOADED"), run(m, job(m, "LOAD", "p.json"), null));
            // A successful load leaves FRESH, not SAVED.
            assertLeft(m, PlaylistStatus.FRESH);
            Playlist loaded = m.get().get();
            // A loaded copy passes isSameAs but fails matches, just as two separately built lists
            // do in sameListIsNotSameObject.
            assertTrue(loaded.isSameAs(saved) && !loaded.matches(saved));
            assertEquals(saved.getLocation(1), loaded.getLocation(1));
            assertEquals(2, loaded.getCurrentIndex());

            // After sleeping 5 ms, the file is older than the 1 ms MAX_AGE below, so the load
            // reports STALE.
            Thread.sleep(5);
            Intent stale = job(m, "LOAD", "p.json").putExtra(X + "MAX_AGE_MILLISECS", 1L);
            assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), run(m, stale, null));
            // A missing file is reported as PLAYLIST_NOT_LOADED:NOT_FOUND, while an empty filename
            // is reported as ERROR.
            assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(m, job(m, "LOAD", "none.json"), null));
            assertEquals(List.of("ERROR:ERROR_LOADING"), run(m, job(m, "LOAD", ""), null));
            assertLeft(m, PlaylistStatus.ERROR_LOADING);
            // Saving with no current playlist must fail with ERROR_SAVING.
            m.set().accept(null);
            assertEquals(List.of("ERROR:ERROR_SAVING"), run(m, job(m, "SAVE", "p.json"), null));
            assertLeft(m, PlaylistStatus.ERROR_SAVING);
        }
    }

    @Test
    public void expandFetchesTheRemotePlaylist_thenSaves() throws Exception {
        // The fixed PORT is used because the managers fetch the playlist from an address in the
        // track arrays, not from one the test passes in.
        try (LocalServer server = new LocalServer(LocalServer.PORT)) {
            for (M m : MANAGERS) {  // the server does not have the playlist yet
                m.set().accept(skeleton83());
                // Before the playlist is served, the fetch fails. Only ERROR_EXPANDING is
                // broadcast, and nothing is saved.
                assertEquals(List.of("ERROR:ERROR_EXPANDING"), run(m, expand(m), null));
            }
            // The text holds a comment line, a blank line and two track URLs. The expanded list is
            // expected to hold six items, ending with the second URL at index 5.
            server.serve("/Audio280983/playlist.txt", "text/plain",
                "# two tracks\nhttp://127.0.0.1:8766/Audio280983/list1.wav\n\nhttp://127.0.0.1:8766/Audio280983/list2.wav\n");
            for (M m : MANAGERS) {
                Playlist skeleton = skeleton83();
                m.set().accept(skeleton);
                assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(m, expand(m), null));
                assertLeft(m, PlaylistStatus.SAVED);
                Playlist p = m.get().get();
                // Expanding keeps the playlist the same list as the skeleton it started from.
                assertTrue(p.isSameAs(skeleton));
                assertEquals("Audio280983", p.folder);
                assertEquals(6, p.size());
                assertTrue(p.getItem(0).isAsset() && p.getItem(3).type.isLiveStream() && p.getItem(5).isDownloadable());
                assertEquals("http://127.0.0.1:8766/Audio280983/list2.wav", p.getLocation(5));
                // Loading e.json succeeds, which shows that SAVE_AFTER_EXPANDING wrote the
                // expanded list to that file.
                assertEquals(List.of("PLAYLIST_LOADED"), run(m, job(m, "LOAD", "e.json"), null));
            }
            assertEquals(2 * MANAGERS.length, (int) server.hits.get("/Audio280983/playlist.txt"));
        }
    }

    @Test
    public void cancelReachesARunningLoadOrExpand() throws Exception {
        for (M m : MANAGERS) {
            Intent cancel = job(m, "CANCEL", null);
            // The cancel is delivered through onStartCommand, the path a startService call takes,
            // while onHandleIntent is still on the stack. The expected CANCELLED_* broadcasts show
            // that the manager acts on it before the running job ends.
            BiConsumer<IntentService, PlaylistStatus> cancelWhileRunning = (service, status) -> {
                if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
                    boolean expanding = status == PlaylistStatus.EXPANDING;
                    assertTrue(m.loading().test(app));
                    assertEquals(expanding, m.expanding().test(app));
                    // The expand intent sets SAVE_AFTER_EXPANDING, so saving is expected to hold
                    // exactly during the expand.
                    assertEquals(expanding, m.saving().test(app));
                    service.onStartCommand(cancel, 0, 2);
                }
            };
            m.set().accept(list80());
            // The list is saved first so the cancelled load has a file to read.
            run(m, job(m, "SAVE", "p.json"), null);
            assertEquals(List.of("ERROR:CANCELLED_LOADING"), run(m, job(m, "LOAD", "p.json"), cancelWhileRunning));
            m.set().accept(skeleton83());
            List<String> got = run(m, expand(m), cancelWhileRunning);
            assertEquals("ERROR:CANCELLED_EXPANDING", got.get(0));
            // Only the first broadcast is checked, and it must be the cancellation. No
            // PLAYLIST_EXPANDED may follow it.
            assertFalse(got.contains("PLAYLIST_EXPANDED"));
        }
    }

    @Test
    public void steppingFollowsRepeatAndShuffle() {
        Playlist p = list80();
        // list80 has three tracks, so from a fresh list the first manual step gives 0, and index 2
        // is the last.
        assertEquals(0, p.moveToNext(Playlist.AdvanceMode.MANUAL));
        p.setCurrentIndex(2);
        assertEquals(-1, p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));  // repeat OFF: the list ends
        p.setCurrentIndex(2);
        assertEquals(0, p.moveToNext(Playlist.AdvanceMode.MANUAL));      // a user's step wraps
        // Stepping back from 0 wraps to the last index, 2.
        assertEquals(2, p.moveToPrevious());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps an automatic advance on index 2, but a manual step still moves on to 0.
        assertEquals(2, p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, p.moveToNext(Playlist.AdvanceMode.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS makes an automatic advance wrap from 2 to 0 instead of giving -1.
        assertEquals(0, p.moveToNext(Playlist.AdvanceMode.AUTOMATIC));

        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // Index -1 starts the shuffled walk before its first track.
        p.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            played.add(p.moveToNext(Playlist.AdvanceMode.MANUAL));
        }
        // Three distinct indexes in three steps means each track plays once per shuffled pass.
        assertEquals(3, new HashSet<>(played).size());
        // From the third shuffled track, moveToPrevious returns the second one played, not index 1
        // of the list.
        assertEquals(played.get(1), (Integer) p.moveToPrevious());
        // A shuffled list has the same order as an unshuffled copy only if shuffling happened to
        // give 0, 1, 2.
        assertEquals(played.equals(List.of(0, 1, 2)), p.hasSameOrder(list80()));
        assertTrue(p.hasSameOrder(p));
    }

    @Test
    public void sameListIsNotSameObject() {
        Playlist a = list80();
        Playlist b = list80();
        assertTrue(a.isSameAs(b));
        assertFalse(a.matches(b));
        assertTrue(a.matches(a));
        assertFalse(a.isSameAs(skeleton83()) || a.isSameAs(null));
        // indexOf finds an item taken from a different but equal list.
        assertEquals(1, b.indexOf(a.getItem(1)));
        assertEquals(-1, a.indexOf(AudioItem.empty()));
        // areSame is false for null and also for two empty items.
        assertFalse(AudioItem.areSame(null, a.getItem(0)) || AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        // Only the Audio280983 arrays describe a playlist that can be expanded; the Audio280980
        // arrays do not.
        assertTrue(Playlist.isExpandable(app, R.array.Audio280983_track_types, R.array.Audio280983_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio280980_track_types, R.array.Audio280980_track_files));
    }
}
