/*
 * Shows a two-track asset playlist in a RecyclerView through AudioListAdapter. One listener takes
 * both the tap and the context-menu callbacks. After layout at a fixed 480 by 800, the test checks
 * that a tap and a long press each report their own row's position.
 */
package com.mivorio.dev672015.app766604;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void tapPlaysTheRowAndLongPressOpensItsContextMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // One local class implements both interfaces, so a single list records the calls in order.
        class Listener implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
            public void onTrackSelected(int pos) {
                calls.add("tap " + pos);
            }

            public void onCreateTrackContextMenu(ContextMenu menu, int pos) {
                calls.add("menu " + pos);
                // The added item gives the context menu something to show.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
        }
        Listener listener = new Listener();
        Playlist playlist = new Playlist.PlaylistExpander("test/list", "List").expand(
                new String[]{"a.ogg", "b.ogg"}, new String[]{"A", "B"}, new String[]{"", ""},
                new String[]{"ASSET", "ASSET"}).getPlaylist();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AudioListAdapter(activity, listener, listener, playlist,
                R.layout.audio_list_row_audio280983));
        activity.setContentView(list);
        // Explicit measure and layout make the RecyclerView create its rows without a real window
        // frame.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick();
        // performLongClick returns true only when the long press was handled, here by opening the
        // context menu.
        assertTrue(list.getChildAt(0).performLongClick());
        assertEquals("[tap 1, menu 0]", calls.toString());
    }
}
