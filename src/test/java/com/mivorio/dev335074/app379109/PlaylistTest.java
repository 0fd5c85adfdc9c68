/*
 * Checks Playlist's movement under each repeat and shuffle mode, its item identity rules, and
 * PlaylistAdapter's rows and callbacks. Every test builds its own three-track list from asset
 * tracks, directly through the expander and without any manager EXPAND. The current index starts
 * at 0, so every move begins from the first track.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist's order rules, and the adapter that shows it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Radio162167's tracks, built in place as a screen builds a list it need not expand. */
    private Playlist playlist(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = "Radio162167/radio_playlist_18";
        expander.id = TestSupport.PACKAGE + ".Radio162167";
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        // addTracks takes parallel arrays of files, titles, descriptions and types, one entry per
        // track, and build() returns the finished list.
        Playlist playlist = expander.addTracks(new String[] {"a.wav", "b.wav", "c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(0);
        return playlist;
    }

    @Test
    public void repeatOffStopsAtTheEndsAndOneTrackReplaysOnlyAnEndedTrack() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // With repeat off, two moves of either kind reach index 2. The next automatic move returns
        // false and leaves the index at the last track.
        assertTrue(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertTrue(off.advance(Playlist.AdvanceMode.MANUAL));
        assertFalse(off.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0 rather than wrapping.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // With ONE_TRACK, an automatic advance replays the same track and returns true at index 0.
        // A manual advance still moves on to index 1.
        assertTrue(one.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, one.getCurrentIndex());
        one.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals(1, one.getCurrentIndex());
        // folder is the key's part before the slash.
        assertEquals("Radio162167", one.folder);
    }

    @Test
    public void repeatAllWrapsBothWays() {
        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // With ALL_TRACKS, previous from index 0 wraps to the last index 2, and an automatic
        // advance from 2 wraps back to 0.
        all.previous();
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceAndPreviousRetracesIt() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Starting at -1, the first advance picks the first shuffled track. The loop ends when
        // advance returns false after the last one.
        shuffled.setCurrentIndex(-1);
        List<Integer> played = new ArrayList<>();
        while (shuffled.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertEquals(3, new HashSet<>(played).size());
        shuffled.previous();
        // previous retraces the shuffled order, from played[2] back to played[1], rather than
        // stepping to the next lower index.
        assertEquals((int) played.get(1), shuffled.getCurrentIndex());
    }

    @Test
    public void itemsAreTheSameByTrackNotByObjectAndNeverTheEmptyOne() {
        Playlist a = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist b = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // Items from two separately built lists match by their track. Different tracks, null, and
        // the empty item do not match.
        assertTrue(AudioItem.areSame(a.getItem(1), b.getItem(1)));
        assertFalse(AudioItem.areSame(a.getItem(1), a.getItem(2)));
        assertFalse(AudioItem.areSame(null, a.getItem(0)));
        assertFalse(a.getItem(0).isSameAs(AudioItem.empty()));
        assertTrue(a.isSamePlaylist(b));
        // Two lists built alike count as the same playlist, yet isEqualTo does not hold between
        // the distinct instances.
        assertFalse(a.isEqualTo(b));
        // indexOf matches by track, so an item taken from list a is found at index 2 of list b.
        assertEquals(2, b.indexOf(a.getItem(2)));
        // Index 3 is past the three tracks and yields null rather than throwing.
        assertNull(a.getItem(3));
    }

    @Test
    public void theAdapterShowsOneRowATrackAndReportsTapsAndMenus() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        Playlist playlist = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                events.add("click " + position);
            }
        }, new PlaylistAdapter.AdapterContextListener() {
            @Override
            public void onCreateTrackMenu(ContextMenu menu, int position) {
                events.add("menu " + position);
            }
        }, playlist, R.layout.audio_list_row_radio162167));
        // A 2000-pixel height fits all three rows, so each one is laid out as a child view.
        activity.setContentView(recycler, new FrameLayout.LayoutParams(400, 2000));
        recycler.measure(400, 2000);
        recycler.layout(0, 0, 400, 2000);

        assertEquals(3, recycler.getChildCount());
        assertEquals("B", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        // The current track, index 0, is shown activated.
        assertTrue(recycler.getChildAt(0).isActivated());
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(1).performLongClick();
        // A click reports its row's position to the item listener, and a long click builds a
        // context menu for its row. Here that gives positions 2 and 1.
        assertEquals("[click 2, menu 1]", events.toString());
    }
}
