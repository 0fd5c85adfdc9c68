/*
 * Drives each station's generated PlaylistManager service directly, with one run per station name
 * from TestSupport. The service is built with Robolectric, and its onHandleIntent is invoked by
 * reflection with the same action intents its screen sends. Every broadcast the manager sends
 * under the station's prefix is recorded in delivery order, so assertions index into that one
 * list. The manager's static Playlist getter and setter are found by their signatures. A test uses
 * them to seed a placeholder before EXPAND and to read the result after it.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each station's PlaylistManager, sent the intents its screen sends: EXPAND of the station's
 * arrays, SAVE, LOAD, and CANCEL.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys are this prefix plus a name such as "FILENAME"; unlike action and broadcast
     * names, the prefix has no station part.
     */
    private static final String EXTRA = TestSupport.PACKAGE + ".PlaylistManager.extra.";

    /**
     * There is one single-element array per station, and the name "{0}" labels each run with that
     * station's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        List<Object[]> stations = new ArrayList<>();
        for (String station : TestSupport.STATIONS) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final String station;
    private Application app;
    private Service manager;
    private List<Intent> broadcasts;
    private String file;

    public PlaylistManagerTest(String station) {
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        // The broadcast manager is reset before anything registers, so receivers left by earlier
        // runs cannot see this run's broadcasts.
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        TestSupport.streamServer();
        // The class is resolved as "<package>.<station>_PlaylistManager"; asSubclass throws
        // ClassCastException at once if it is not a Service.
        Class<? extends Service> type = Class.forName(TestSupport.PACKAGE + "." + station + "_PlaylistManager")
                .asSubclass(Service.class);
        // Only onCreate runs here; work intents go through handle, not through a started service.
        manager = Robolectric.buildService(type).create().get();
        String prefix = TestSupport.PACKAGE + "." + station + ".PlaylistManager.broadcast.";
        broadcasts = TestSupport.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED",
                prefix + "PLAYLIST_EXPANDED", prefix + "PLAYLIST_SAVED", prefix + "ERROR");
        // SAVE writes this file name and LOAD reads it from the app's file storage, which is where
        // the tests check for it.
        file = station + "_playlist.json";
    }

    /**
     * Builds an explicit intent to the manager class, with action
     * "<package>.<station>.PlaylistManager.action.<name>". FILENAME is always set, so EXPAND, SAVE
     * and LOAD in one test share a file.
     */
    private Intent action(String name) {
        return new Intent(TestSupport.PACKAGE + "." + station + ".PlaylistManager.action." + name, null, app,
                manager.getClass()).putExtra(EXTRA + "FILENAME", file);
    }

    private void handle(Intent intent) throws Exception {
        // getDeclaredMethod searches the concrete class only, so onHandleIntent must be declared
        // there. Invoking it runs the work synchronously on the test thread.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        // Draining the main looper delivers the local broadcasts, and anything else the manager
        // posted, before the caller asserts.
        TestSupport.idleMain();
    }

    /** The manager's static playlist slot, which the screen fills and reads. */
    private Method slot(boolean setter) {
        // Returns the first static declared method that takes one Playlist (setter) or takes
        // nothing and returns Playlist (getter). getDeclaredMethods has no fixed order, so this
        // needs exactly one of each.
        for (Method m : manager.getClass().getDeclaredMethods()) {
            boolean isSetter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
            boolean isGetter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (setter ? isSetter : isGetter)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no playlist slot");
    }

    private int array(String name) {
        // getIdentifier returns 0 when no "<station>_track_<name>" array exists.
        return app.getResources().getIdentifier(station + "_track_" + name, "array", app.getPackageName());
    }

    /** The screen's placeholder, then EXPAND of the station's arrays, saved after expanding. */
    private void expand() throws Exception {
        // The placeholder carries only a key of "<station>/radio_playlist_1" and the station's id,
        // with no tracks. EXPAND must fill in the tracks from the four arrays.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.key = station + "/radio_playlist_1";
        placeholder.id = TestSupport.PACKAGE + "." + station;
        slot(true).invoke(null, placeholder.build());
        // SAVE_AFTER_EXPANDING makes one EXPAND send both PLAYLIST_EXPANDED and PLAYLIST_SAVED, so
        // expand() always leaves two broadcasts.
        handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandsTheStationsTracksInOrderSavesThemAndLoadsThemBack() throws Exception {
        expand();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), TestSupport.actions(broadcasts));
        // The expanded broadcast names the playlist by the id given to the placeholder.
        assertEquals(TestSupport.PACKAGE + "." + station, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) slot(false).invoke(null);
        List<String> expected = Arrays.asList(app.getResources().getStringArray(array("titles")));
        assertEquals(expected, titles(expanded));
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertEquals("http://localhost:" + TestSupport.streamServer() + "/" + station.toLowerCase() + "/live",
                expanded.getItem(0).uri);
        assertTrue(app.getFileStreamPath(file).exists());

        // The slot is emptied first, so the titles checked below can only come from LOAD reading
        // the saved file.
        slot(true).invoke(null, (Playlist) null);
        handle(action("LOAD"));
        // The index is 2 because expand()'s two broadcasts are still in the list.
        assertEquals("PLAYLIST_LOADED", TestSupport.actions(broadcasts).get(2));
        assertEquals(expected, titles((Playlist) slot(false).invoke(null)));
    }

    @Test
    public void aMissingFileIsNotLoaded() throws Exception {
        // No expand ran in this fresh run, so the file is absent.
        handle(action("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), TestSupport.actions(broadcasts));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aFilePastItsMaxAgeIsStale() throws Exception {
        expand();
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // The saved timestamp is moved back two days (2 × 86,400,000 ms), while the load below
        // allows one day, so the age check must fail.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals("PLAYLIST_NOT_LOADED", TestSupport.actions(broadcasts).get(2));
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelledManagerLoadsNothing() throws Exception {
        expand();
        // CANCEL arrives through onStartCommand with start id 1, as a started service would
        // receive it, and not through onHandleIntent.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        handle(action("LOAD"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"), TestSupport.actions(broadcasts));
        assertEquals("CANCELLED_LOADING", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
        expand();
        // The second expand adds only one broadcast, an ERROR with CANCELLED_EXPANDING, so the
        // cancellation still holds and no save follows.
        assertEquals(4, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
    }
}
