/*
 * Opens each screen class in StationsActivity.SCREENS through AppHost by the title the launcher
 * shows. It then exercises the track list, player controls, option and context menus, track info
 * dialogs, sharing, downloads, the notification and Up navigation. Resources are looked up as
 * "<station>_...", so each station needs its own track_titles array and activity_title string.
 * After triggering a view or menu item, the helpers call host.settle, so the screen and audio
 * service have acted before any assertion. Background lookups and deletions are awaited with
 * TestSupport.await.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Each station screen in the build, reached from the launcher as a user reaches it, and each of
 * its jobs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : StationsActivity.SCREENS) {
            // The simple class name is the station name, which is also the prefix of its
            // resources.
            screens.add(new Object[] {screen.getSimpleName()});
        }
        return screens;
    }

    private final String station;
    private AppHost host;
    private Activity screen;
    private String[] titles;

    public ScreenTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before the host starts, for any code that checks
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        titles = host.app.getResources().getStringArray(
                host.app.getResources().getIdentifier(station + "_track_titles", "array", host.app.getPackageName()));
        // The screen is opened by its activity_title string, as the launcher's entry of that title
        // would open it.
        screen = host.open(host.app.getString(host.app.getResources().getIdentifier(
                station + "_activity_title", "string", host.app.getPackageName())));
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void option(int id) throws Exception {
        Menu menu = shadowOf(screen).getOptionsMenu();
        // Uses the inflated menu's item when the options menu has this id. Otherwise it passes a
        // bare RoboMenuItem holding only the id, such as android.R.id.home, which handlers keyed
        // on the id still accept.
        MenuItem item = menu != null && menu.findItem(id) != null ? menu.findItem(id) : new RoboMenuItem(id);
        screen.onOptionsItemSelected(item);
        host.settle();
    }

    /** Long-presses a row and picks the context menu's item of this title; false when it has none. */
    private boolean contextItem(int row, int title) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A fresh ContextMenuBuilder collects whatever the row's context menu listener adds.
        // findViewByPosition returns null for a row that is not laid out.
        list().getLayoutManager().findViewByPosition(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Items are matched by title text, not id, so a missing entry simply returns false.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return true;
            }
        }
        return false;
    }

    private String uri(int row) {
        // The URI is read from the audio service's playlist, the one the screen shows.
        return host.audio.getPlaylist().getUri(row);
    }

    @Test
    public void listsTheStationsTracksAndRefreshesThem() throws Exception {
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list().getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        // refresh rebuilds the list and saves it to "<station>_playlist.json".
        option(R.id.refresh);
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertTrue(host.app.getFileStreamPath(station + "_playlist.json").exists());

        // The recorder is registered only after the save, so reopening the screen must load that
        // file and broadcast PLAYLIST_LOADED.
        List<Intent> loaded = TestSupport.record(TestSupport.PACKAGE + "." + station + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        host.open(screen.getString(host.app.getResources().getIdentifier(station + "_activity_title", "string",
                host.app.getPackageName())));
        assertFalse(loaded.isEmpty());
    }

    @Test
    public void playsPausesBlinksStepsAndStops() throws Exception {
        // Opening the screen starts playing its first track.
        assertTrue(host.audio.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        // Advancing the main looper three seconds moves the shown time to "0:03".
        TestSupport.idleMain(3000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audio.isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks, so its visibility differs after 500 ms.
        int before = time.getVisibility();
        TestSupport.idleMain(500);
        assertFalse(before == time.getVisibility());

        click(R.id.play);
        assertTrue(host.audio.isPlaying());
        // Playing again ends the blinking with the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], host.audio.getCurrentItem().title);
        list().getLayoutManager().findViewByPosition(1).performClick();
        host.settle();
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        // The foreground notification shows the current title followed by the playing string in
        // parentheses.
        assertEquals(titles[1] + " (" + screen.getString(R.string.audio_notification_playing) + ")",
                shadowOf(shadowOf(host.audio).getLastForegroundNotification()).getContentText().toString());
        click(R.id.stop);
        assertTrue(host.audio.isStopped());
        // Stop resets the shown time to "0:00".
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSayWhatTheyDo() throws Exception {
        // Each tap toggles shuffle, and repeat steps from one track to all tracks. Each change is
        // announced in a toast.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        option(R.id.repeat_mode_all);
        // The repeat option changes the mode on the service's own playlist object.
        assertSame(Playlist.RepeatMode.ALL_TRACKS, host.audio.getPlaylist().repeatMode);
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        option(R.id.goto_current_track);
        // On a freshly opened screen, the go-to option answers with the no_current_track toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    private Dialog trackInfo(int row) throws Exception {
        assertTrue(contextItem(row, R.string.audio_context_menu_track_info));
        
        // The dialog fills in after a background lookup, so the test runs the looper until it is
        // showing and has its title view.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheTrackInfoOfALiveStreamAndOfAFile() throws Exception {
        Dialog info = trackInfo(0);
        // For the live stream, the title view holds the track title, a blank line, and then the
        // song title the local server reports.
        assertEquals(titles[0] + "\n\nStand-in song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString()
                .startsWith(screen.getString(R.string.metadata_status_online)));
        // Robolectric prepares a managed dialog only when it creates it, unlike a device.
        screen.removeDialog(2);

        // Metadata is registered for row 1's URI, so the file's tag lookup finds an artist.
        ShadowMediaMetadataRetriever.addMetadata(uri(1), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        info = trackInfo(1);
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().startsWith(titles[1]));
        // Radio144506 shows a file by its own fields; the other screens add its tags.
        if (!station.equals("Radio144506")) {
            assertEquals("The Band", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        }
        // For a file, the stream status view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedLookupRemembersTheStreamAndNoTrackGivesAToast() throws Exception {
        // The first track is pointed at an address where the stream lookup fails.
        String unreachable = "http://127.0.0.1:9/live";
        host.audio.getPlaylist().getItem(0).uri = unreachable;
        Dialog info = trackInfo(0);
        // After a failed lookup, the dialog shows only the track's title.
        assertEquals(titles[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        Bundle state = new Bundle();
        screen.getClass().getMethod("onSaveInstanceState", Bundle.class).invoke(screen, state);
        // The failed URI is kept in the saved state under the key "LastBad7Html".
        assertEquals(unreachable, state.getString("LastBad7Html"));
        screen.removeDialog(2);

        // Dialog 3, shown with no track info available, only shows a toast.
        screen.showDialog(3);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesWhatIsPlayingAndTheChosenTrack() throws Exception {
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends ACTION_SEND text that begins with listening_to formatted with the playing
        // title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, titles[0])));

        assertTrue(contextItem(1, R.string.audio_context_menu_share));
        share = shadowOf(screen).getNextStartedActivity();
        // Sharing from a row's menu ends the text with a space and that row's URI.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + uri(1)));
    }

    @Test
    public void aSelectionOutsideTheListIsRefused() throws Exception {
        RoboMenuItem outside = new RoboMenuItem(R.id.share);
        outside.setGroupId(4);
        // A context item of group 4, with an item id five past the last row, is refused with a
        // toast and starts nothing.
        outside.setItemId(titles.length + 5);
        screen.onContextItemSelected(outside);
        assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void downloadsPlaysAndDeletesAFileThroughTheContextMenu() throws Exception {
        assertTrue(contextItem(1, R.string.audio_context_menu_download_and_play));
        // The download lands at the cache's path for the row's URI. It then plays from there, not
        // as a stream, and the plain download entry is no longer offered.
        File file = new File(host.cache.getFilePath(uri(1)));
        assertTrue(file.exists());
        assertEquals(titles[1], host.audio.getCurrentItem().title);
        assertFalse(host.audio.isStreaming());
        assertFalse(contextItem(1, R.string.audio_context_menu_download));

        assertTrue(contextItem(1, R.string.audio_context_menu_delete_download));
        // Deletion finishes in the background, so the test waits until both the file and the cache
        // entry are gone.
        TestSupport.await(() -> !file.exists() && !host.cache.isCached(uri(1)));
        assertTrue(contextItem(1, R.string.audio_context_menu_download));
        assertTrue(file.exists());
    }

    @Test
    public void theNotificationLeadsBackToTheScreen() throws Exception {
        // The notification's content intent is started through the host, as a tap on it would
        // start it.
        Intent back = shadowOf(shadowOf(host.audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        Activity again = host.start(back);
        assertEquals(screen.getClass(), again.getClass());
        assertEquals(titles[0], ((TextView) again.findViewById(R.id.track_title)).getText().toString());
        // Returning through the notification shows the current track and leaves playback running.
        assertTrue(host.audio.isPlaying());
    }

    @Test
    public void upLeadsToTheLauncher() throws Exception {
        // Up starts StationsActivity and finishes this screen.
        option(android.R.id.home);
        assertEquals(StationsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
