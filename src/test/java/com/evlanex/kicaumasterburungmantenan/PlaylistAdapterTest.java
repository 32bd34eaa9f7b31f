/*
 * Builds a real PlaylistAdapter over the Audio276085 tracks inside a Robolectric activity, with
 * the test itself as both the click listener and the context-menu listener. Each callback only
 * records the position it was given. The single test lays the list out, taps one row and
 * long-presses two others. It then reads the recorded positions and the last menu captured in
 * onCreateItemContextMenu. Menu entries are found by group id, because the test checks whether a
 * group is present, not which item id it has.
 */
package com.evlanex.kicaumasterburungmantenan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A row tap and a row's context menu reach the screen with the row's position. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Positions delivered to onItemClick, in call order; the test reads index 0 after the only
     * tap.
     */
    private final List<Integer> clicked = new ArrayList<Integer>();
    /**
     * Positions delivered to onCreateItemContextMenu: index 0 is the long press on row 1, index 1
     * the one on row 3.
     */
    private final List<Integer> menus = new ArrayList<Integer>();
    /**
     * The most recent context menu; each long press overwrites it, so find always searches the
     * menu of the last pressed row.
     */
    private ContextMenu menu;

    @Override
    public void onItemClick(int position) {
        clicked.add(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menus.add(position);
        this.menu = menu;
    }

    @Test
    public void rowTapAndContextMenuReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Playlist playlist = new Playlist.PlaylistBuilder(activity).addTracks(activity, R.array.Audio276085_track_files,
                R.array.Audio276085_track_titles, R.array.Audio276085_track_descriptions, R.array.Audio276085_track_types).build();
        // Track 1 is made current and marked Playing, so row 1 shows its marker and its menu
        // reflects a playing current track.
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.PlaybackState.Playing;
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new PlaylistAdapter(activity, this, this, playlist, R.layout.audio_list_row_audio276085));
        activity.setContentView(list);
        // Without a layout pass the RecyclerView has no children, and getChildAt would return
        // null.
        Host.layOut(activity);

        // With a LinearLayoutManager and no scrolling, child index equals adapter position, so
        // child 1 is track 1, titled "Tone 2".
        View row = list.getChildAt(1);
        assertEquals("Tone 2", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.row_marker).getVisibility());
        list.getChildAt(2).performClick();
        assertEquals(2, (int) clicked.get(0));

        row.performLongClick();
        assertEquals(1, (int) menus.get(0));
        assertEquals(1, menu.findItem(1).getItemId());
        assertNotNull(find(16)); // the playing current track offers pause, not play
        assertNull(find(14));

        list.getChildAt(3).performLongClick(); // the remote file: cacheable
        assertEquals(3, (int) menus.get(1));
        assertNotNull(find(11));
        assertNotNull(find(14));
        assertNull(find(17));
    }

    /**
     * Returns the first item of the captured menu whose group id matches, or null; a long press
     * must have set menu before this is called.
     */
    private Object find(int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
