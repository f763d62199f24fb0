/*
 * Tests AudioService through the same channels its screens use: onBind yields the running service,
 * a playlist built from resource arrays is handed to it, and commands arrive as intents through
 * onStartCommand. A receiver registered in setUp turns each broadcast into an "ACTION:value"
 * string in events, so tests can assert on the order of state, text, position and error reports.
 * ShadowMediaPlayer makes every data source a 3000 ms track. The main looper is idled or advanced
 * so that prepare and completion callbacks, position updates and broadcasts run before each
 * assertion.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService driven as the screens drive it: bound, handed a list, sent command intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, broadcast and extra names; both the receiver and send
     * build every name from it.
     */
    private static final String P = "com.mivorio.dev672015.app766604.";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the broadcasts arrive, and tests index into it, so that
     * order is part of what they check.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // every track is a 3 s file that is ready at once, as on a device that has them
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + a);
        }
        // An intent matches a filter only if each of its categories is in the filter, so this lets
        // broadcasts that carry DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Keeps only the text after the last dot, so a name ending in
                // ".broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String a = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                // Reads the extra that each action carries; any other action, which here can only
                // be POSITION_CHANGED, reads SEEK_POSITION, and -1 shows that the extra was
                // missing.
                String x = a.equals("STATE_CHANGED") ? i.getStringExtra(P + "extra.STATE")
                        : a.equals("ERROR") ? i.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : a.equals("NOW_PLAYING_TEXT_CHANGED") ? i.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : String.valueOf(i.getIntExtra(P + "extra.SEEK_POSITION", -1));
                events.add(a + ":" + x);
            }
        }, filter);
        Intent start = new Intent(P + "audio.action.START", null, ctx, AudioService.class);
        // onBind is called directly rather than through bindService, and the binder's serviceRef
        // leads back to the instance that was created.
        AudioServiceBinder<?> binder = (AudioServiceBinder<?>) Robolectric.buildService(AudioService.class, start)
                .create().get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ctx);
        // Set before fromResources runs, so the list is built with it.
        expander.path = "Audio280983/playlist_766604_672015_280983";
        // Four parallel resource arrays give each track's file, title, description and type by
        // index.
        playlist = expander.fromResources(ctx, R.array.Audio280983_track_files, R.array.Audio280983_track_titles,
                R.array.Audio280983_track_descriptions, R.array.Audio280983_track_types).build();
        // Must come before any command, because every test sends play with an index into this
        // list.
        service.setPlaylist(playlist);
    }

    /**
     * An index of -2 sends no TRACK_INDEX extra at all, while -1 is still sent. The intent goes to
     * onStartCommand with flags 0 and start id 1, and the looper is then idled so that posted work
     * and broadcasts finish before the caller asserts.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, ctx, AudioService.class);
        if (index != -2) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void idleFor(int millis) {
        // Moves the main looper's clock forward, running whatever falls due meanwhile, such as
        // position reports or the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bindingGivesTheServiceHoldingTheListItIsHanded() {
        assertSame(playlist, service.getPlaylist());
        assertEquals(AudioService.State.Stopped, service.getState());
    }

    @Test
    public void playsTheTrackOfItsListAndReportsProgress() {
        // Track 1 is "Tone". Preparing comes first, then the text, then Playing, with nothing in
        // between because preparation takes 0 ms.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Tone", "STATE_CHANGED:Playing"), events);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.State.Playing, playlist.state);
        assertTrue(service.isTrackLoaded());
        assertEquals(3000, service.getDuration());
        // The first three events come from starting, so index 3 is the first position report, made
        // after one simulated second.
        idleFor(1000);
        assertEquals("POSITION_CHANGED:1000", events.get(3));
        assertEquals(1000, service.getCurrentPosition());
    }

    @Test
    public void pausesResumesWhereItStoppedAndStops() {
        send(service.getPlayAction(), 0);
        idleFor(1000);
        send(service.getPauseAction(), -2);
        assertEquals(AudioService.State.Paused, playlist.state);
        // Time passing while paused must not move the position: it stays at 1000.
        idleFor(1000);
        assertEquals(1000, service.getCurrentPosition());
        // Play with the same index resumes from 1000 instead of restarting the track.
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1000, service.getCurrentPosition());
        send(service.getStopAction(), -2);
        assertEquals("STATE_CHANGED:Stopped", events.get(events.size() - 1));
        assertEquals(AudioService.State.Stopped, playlist.state);
        assertFalse(service.isTrackLoaded());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getPlayAction(), 2);
        // moveToNext gives the expected next track in the shuffled order but also moves the
        // current index, so the index is put back to 2 before the service moves it the same way.
        int next = playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
        playlist.setCurrentIndex(2);
        send(service.getNextAction(), -2);
        assertEquals(next, playlist.getCurrentIndex());
        assertSame(playlist.getItem(next), service.getCurrentItem());
        assertTrue(service.isPlaying());
        // Previous must undo next in the shuffled order and bring back track 2.
        send(service.getPreviousAction(), -2);
        assertEquals(2, playlist.getCurrentIndex());
        assertSame(playlist.getItem(2), service.getCurrentItem());
    }

    @Test
    public void atTheEndOfATrackTheRepeatModeDecides() {
        int last = playlist.size() - 1;
        send(service.getPlayAction(), last);
        // 3100 ms is just past the 3000 ms end. With the default repeat mode the last track stops
        // and the current index becomes -1.
        idleFor(3100);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(-1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps around from the last track to track 0 and keeps playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), last);
        idleFor(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // ONE_TRACK repeats the same track when it ends. A position under 1000 after another 3100
        // ms shows the track started again rather than running on.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idleFor(3100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
    }

    @Test
    public void seeksAndReportsATrackThatCannotBePlayed() {
        send(service.getPlayAction(), 0);
        // seekTo is a method call rather than an intent, so the looper is idled by hand to deliver
        // its POSITION_CHANGED broadcast.
        service.seekTo(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POSITION_CHANGED:2000", events.get(events.size() - 1));
        assertEquals(2000, service.getCurrentPosition());

        // Setting track 2's location as the data source now throws IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getLocation(2)), new IOException("gone"));
        events.clear();
        send(service.getPlayAction(), 2);
        assertEquals(List.of("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Remote tone",
                "STATE_CHANGED:Stopped", "ERROR:Unable to play Remote tone"), events);
        assertEquals(1, service.errorCount);
        // With nothing loaded after the failure, the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }
}
