/*
 * Runs each user-level test once per audio screen, Audio280983 and Audio280980, launched through
 * Launch against a local server. Helpers stand in for the user. click and menu act, then let
 * Launch run any started services. row scrolls a position into view before returning its view.
 * trackInfo walks the long-press menu through the progress dialog to the info dialog. Only
 * Audio280983 is expandable: it fetches a remote playlist, saves it and offers refresh. The tests
 * cover the list, playback controls, shuffle and repeat modes, track info, seeking, error text and
 * recreation.
 */
package com.mivorio.dev672015.app766604;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The two audio screens' jobs, each done on each screen as a user does it from the launcher. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The test name "{0}" labels each run with its screen name.
        return Arrays.asList(new Object[][] {{"Audio280983"}, {"Audio280980"}});
    }

    private final String screen;
    /**
     * Several assertions branch on this, since only Audio280983 expands a remote playlist.
     */
    private final boolean expandable;
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public AudioScreenTest(String screen) {
        this.screen = screen;
        this.expandable = screen.equals("Audio280983");
    }

    @Before
    public void start() throws IOException {
        // The managers' statics outlive a test; the screens would find the last test's list.
        Audio280983_PlaylistManager.setCurrentPlaylist(null);
        Audio280980_PlaylistManager.setLoadedPlaylist(null);
        server = Launch.serve();
        launch();
    }

    @After
    public void stop() {
        server.close();
    }

    private void launch() {
        controller = Launch.launch(screen);
        activity = controller.get();
    }

    private void restart() {
        // Takes the activity through pause, stop and destroy before launching a fresh one, so the
        // new screen rebuilds its state from what was kept.
        controller.pause().stop().destroy();
        launch();
    }

    private AudioItem item(int pos) {
        return ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(pos);
    }

    private int fetches() {
        // Requests the server has had for the remote playlist file.
        return server.hits.get("/Audio280983/playlist.txt");
    }

    private int pos(String title) {
        // The loop has no end bound, so the title must be in the list.
        for (int i = 0; ; i++) {
            if (item(i).title.equals(title)) {
                return i;
            }
        }
    }

    /** The row at the position as the list shows it once scrolled to. */
    private View row(int pos) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.scrollToPosition(pos);
        // Idling lets the scroll lay out the row, so a view holder exists for it.
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(pos).itemView;
    }

    /** Whether the current time goes invisible within the next two seconds. */
    private boolean blinks() {
        boolean hidden = false;
        // Samples visibility after each of two one-second advances; one hidden sample is enough.
        for (int i = 0; i < 2; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            hidden |= activity.findViewById(R.id.time_current).getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Launch.runServices();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Launch.runServices();
    }

    private String text(Object parent, int id) {
        View view = (parent instanceof Dialog) ? ((Dialog) parent).findViewById(id) : activity.findViewById(id);
        // Null for a view that is not visible, so tests can assert its absence with assertNull.
        return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : null;
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private int colour(int id) {
        // Icon tints are compared through the colour filter, which must be a
        // PorterDuffColorFilter.
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private void press(int id, String toast) {
        click(id);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private String indicators() {
        return colour(R.id.indicator_shuffle) + "/" + colour(R.id.indicator_repeat);
    }

    private boolean checked(int id) {
        // The options menu is rebuilt and prepared first, so the checked state reflects the
        // current modes.
        activity.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(id).isChecked();
    }

    /** Long press on the row, "track info" in its context menu: the progress dialog, then the info dialog. */
    private Dialog trackInfo(int pos) throws InterruptedException {
        assertTrue(row(pos).performLongClick());
        // Item 0 of the context menu is track info.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // The progress dialog is managed dialog 3; the info dialog is 2.
        assertSame(progress, shadowOf(activity).getDialogById(3));
        // Waits at most 250 rounds of 20 ms, five seconds in all, for the info load. The main
        // looper is idled each round so its result can be delivered.
        for (int i = 0; i < 250 && shadowOf(activity).getLastShownDialogId() == 3; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    @Test
    public void listShowsItsTracks() {
        String rows = Launch.describe(activity);
        if (expandable) {
            // First start: no saved file, so the remote playlist is expanded into tracks and saved.
            assertTrue(rows, rows.contains("4. Live stream - A live stream.\n   5. list1.wav - A track of the remote playlist.\n"
                + "   6. list2.wav - A track of the remote playlist.\ncontrols"));
            // One fetch on first start.
            assertEquals(1, fetches());
            assertTrue(activity.getFileStreamPath("Audio280983_playlist.json").exists());
            restart();
            assertEquals(rows, Launch.describe(activity));
            assertEquals("the saved list is loaded", 1, fetches());
            // Refresh fetches the remote playlist again and yields the same rows.
            menu(R.id.refresh);
            assertEquals(rows, Launch.describe(activity));
            assertEquals(2, fetches());
        } else {
            assertTrue(rows, rows.contains("   1. Beep - A short beep, bundled with the app.\n   2. Remote tone - A short tone, "
                + "downloaded on request.\n   3. Live stream - A live stream.\ncontrols"));
            // The other screen offers no refresh item.
            assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        }
    }

    @Test
    public void tappingARowPlaysItThroughTheService() {
        row(0).performClick();
        Launch.runServices();
        AudioService service = Launch.audioService;
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(item(0).title, text(activity, R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Advances the main looper three seconds; the 60000 ms length shows as 1:00.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        assertEquals("0:03 1:00", text(activity, R.id.time_current) + " " + text(activity, R.id.time_total));

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // Paused, the time blinks while the screen is started, and again after a restart.
        assertTrue(blinks());
        controller.pause().stop();
        assertFalse(blinks());
        controller.start().resume();
        assertTrue(blinks());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(shown(R.id.pause));
        click(R.id.next);
        assertEquals(item(1).title, text(activity, R.id.track_title));
        assertSame(item(1), service.getCurrentItem());
        click(R.id.prev);
        assertSame(item(0), service.getCurrentItem());
        // Stopping resets the seek bar to 0.
        menu(R.id.stop);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertTrue(shown(R.id.play));
        assertEquals(0, seekBar.getProgress());

        // With the service on another list, next and previous move only this list's cursor.
        Playlist other = new Playlist.PlaylistExpander("Other/list", null).build();
        // Set on the service directly, not through the screen.
        service.setPlaylist(other);
        click(R.id.next);
        // " > 2. " in the description marks row 2 as the screen's cursor.
        assertTrue(Launch.describe(activity).contains(" > 2. "));
        click(R.id.prev);
        assertTrue(Launch.describe(activity), Launch.describe(activity).contains(" > 1. "));
        assertSame(other, service.getPlaylist());
        assertNull(service.getCurrentItem());
    }

    @Test
    public void shuffleAndRepeatSetShowAndKeepTheirModes() {
        int off = colour(R.id.indicator_shuffle);
        press(R.id.indicator_shuffle, "Shuffle is on");
        int on = colour(R.id.indicator_shuffle);
        assertNotEquals(off, on);
        press(R.id.indicator_shuffle, "Shuffle is off");
        // Repeat cycles off, one track, all, off. The indicator is lit for both repeat modes and
        // never changes the shuffle indicator.
        press(R.id.indicator_repeat, "Repeating the current track");
        assertEquals(off + "/" + on, indicators());
        press(R.id.indicator_repeat, "Repeating all tracks");
        assertEquals(off + "/" + on, indicators());
        press(R.id.indicator_repeat, "Repeat is off");
        assertEquals(off + "/" + off, indicators());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // Choosing single after all leaves single in force.
        menu(R.id.repeat_mode_single);
        assertEquals(on + "/" + on, indicators());
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
        // Menu choices reach the service's modes.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, Launch.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Launch.audioService.getShuffleMode());

        // The modes survive a restart, both as indicators and as checked menu items.
        restart();
        assertEquals(on + "/" + on, indicators());
        assertTrue(checked(R.id.shuffle_mode_on) && checked(R.id.repeat_mode_single));
        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        assertEquals(off + "/" + off, indicators());
        assertTrue(checked(R.id.shuffle_mode_off) && checked(R.id.repeat_mode_off));
    }

    @Test
    public void trackInfoShowsStreamAssetAndRemoteFileInfo() throws InterruptedException {
        // A stream shows its stream title under the item title, with listener and bitrate lines.
        Dialog info = trackInfo(pos("Live stream"));
        assertEquals("Live stream\n\nLive Song", text(info, R.id.title_text));
        String stream = text(info, R.id.shoutcast_text);
        assertTrue(stream, stream.contains("Listeners: 3 of 5") && stream.contains("Bitrate: 128 kbps"));

        // A new start for each: Robolectric's showDialog prepares a dialog only when it creates it.
        restart();
        info = trackInfo(0);
        assertEquals(item(0).title, text(info, R.id.title_text));
        assertEquals(item(0).description, text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));

        restart();
        int remote = pos("Remote tone");
        // The retriever shadow answers for this location with the title "Tone".
        ShadowMediaMetadataRetriever.addMetadata(item(remote).location, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        info = trackInfo(remote);
        // Audio280980 shows only the item's own fields for a file; Audio280983 adds the file's title.
        assertEquals(expandable ? "Remote tone\n\nTone" : "Remote tone", text(info, R.id.title_text));
        assertEquals("A short tone, downloaded on request.", text(info, R.id.description_text));
    }

    @Test
    public void gotoSeekAndRotation() throws InterruptedException {
        menu(R.id.goto_current_track);
        // With nothing played yet, goto reports a toast instead of scrolling.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        Launch.runServices();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30 s, with fromUser true.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(getMainLooper()).idle();
        // Allows 100 ms of drift in the reported position.
        assertEquals(30000, Launch.audioService.getCurrentPosition(), 100);
        assertEquals("0:30", text(activity, R.id.time_current));

        // A track that cannot be played leaves its error as the status text.
        int remote = pos("Remote tone");
        // The shadow player throws for that data source, so playing the row fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item(remote).location), new IOException("gone"));
        row(remote).performClick();
        Launch.runServices();
        assertEquals("Unable to play Remote tone", text(activity, R.id.track_title));
        // Kept to compare with the dialog shown after recreation.
        String title = text(trackInfo(0), R.id.title_text);

        // recreate passes the activity through a configuration change such as rotation; the error
        // text must survive it.
        controller.recreate();
        activity = controller.get();
        Launch.runServices();
        assertEquals("Unable to play Remote tone", text(activity, R.id.track_title));
        // The framework shows the managed dialog again; Robolectric's showDialog keeps none to restore.
        activity.showDialog(2);
        assertEquals(title, text(shadowOf(activity).getDialogById(2), R.id.title_text));
    }
}
