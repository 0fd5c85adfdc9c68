/*
 * Tests the audio cache service, its loader and saver, the file downloader and the ringtone
 * service by calling their intent handlers directly on the test thread with the intents the app
 * recorded as started. Setup mounts external storage, starts the stream server, records every
 * cache, downloader and ringtone broadcast, selects the shared cache file and runs the loader that
 * selection starts, then clears the recorded broadcasts. A second HTTP server on a free port
 * answers 404 to every path and serves as the source that fails. MediaStoreFixture plays the media
 * store, so the ringtone tests can read back the rows that were inserted.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Downloads into the cache, the cache file, the downloader itself, and setting a sound. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Assertions compare the short names that TestSupport.actions returns, such as "DOWNLOADED",
     * so the same name, ERROR for one, can come from more than one of these prefixes.
     */
    private static final String CACHE = TestSupport.PACKAGE + ".AudioCache.broadcast.";
    private static final String DOWNLOADER = TestSupport.PACKAGE + ".FileDownloader.broadcast.";
    private static final String RINGTONE = TestSupport.PACKAGE + ".SetRingtoneService.";

    private Application app;
    private List<Intent> broadcasts;
    private AudioCacheService cache;
    /**
     * URL of the show on the local stream server; its port changes from run to run.
     */
    private String show;
    /**
     * Answers 404 to every request; stopped after each test.
     */
    private HttpServer missing;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        show = "http://localhost:" + TestSupport.streamServer() + "/radio162167/show.mp3";
        broadcasts = TestSupport.record(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "DELETED", DOWNLOADER + "DOWNLOADING", DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED",
                DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        // A screen binds the cache and selects the shared cache file.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Selecting the file starts an AudioCacheLoader, which is taken as the next started
        // service and handled at once, so the cache is loaded before any test begins.
        cache.selectFile("audio_cache.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        TestSupport.idleMain();
        // Cleared so each test sees only the broadcasts its own steps cause.
        broadcasts.clear();
        // Port 0 lets the system choose a free port, which tests read back through
        // getAddress().getPort().
        missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        missing.createContext("/", exchange -> {
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        missing.start();
    }

    @After
    public void tearDown() {
        missing.stop(0);
    }

    /** The cache's DOWNLOAD intent, as a screen's context menu sends it, and the downloader it starts. */
    private void download(String uri, PendingIntent autoplay) {
        // EXTRA_AUTOPLAY is true only when an autoplay intent is passed, so a null argument sends
        // false together with a null intent.
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay), 0, 1);
        // The next started service is consumed here whatever it is; it is handled only when it is
        // the downloader, so a file already in the cache starts nothing and nothing runs.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && FileDownloader.class.getName().equals(started.getComponent().getClassName())) {
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
            downloader.onHandleIntent(started);
        }
        TestSupport.idleMain();
    }

    /**
     * Short names of every recorded broadcast from all prefixes, in arrival order, copied into a
     * new list.
     */
    private List<String> cacheBroadcasts() {
        List<String> names = new ArrayList<>();
        for (String action : TestSupport.actions(broadcasts)) {
            names.add(action);
        }
        return names;
    }

    @Test
    public void aDownloadFillsTheCacheAndPlaysAndASecondOneFindsItThere() {
        Intent play = new Intent(TestSupport.PACKAGE + ".audio.action.PLAY", null, app, AudioService.class);
        download(show, PendingIntent.getService(app, 1, play, 0));
        File file = new File(cache.getFilePath(show));
        assertTrue(cache.getCacheItem(show).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(show).state);
        // 44 + 3 × 8000 = 24044 bytes, the full size expected of the show the stream server sends.
        assertEquals(44 + 3 * 8000, file.length());
        assertTrue(cacheBroadcasts().contains("DOWNLOADED"));
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());

        broadcasts.clear();
        // A second download of the same URI, without autoplay, must produce only ALREADY_IN_CACHE.
        download(show, null);
        assertEquals("[ALREADY_IN_CACHE]", cacheBroadcasts().toString());
    }

    @Test
    public void aMissingFileEndsInAnErrorAndNoFile() {
        String uri = "http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.mp3";
        download(uri, null);
        assertTrue(cacheBroadcasts().contains("ERROR"));
        assertFalse(cache.getCacheItem(uri).downloaded);
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // A failed download leaves the item in ERROR, not downloaded, and no file at its cache
        // path.
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        download(show, null);
        final File file = new File(cache.getFilePath(show));
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE_FILE, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, show), 0, 2);
        // TestSupport.await polls for the DELETED broadcast, so the deletion may finish after
        // onStartCommand returns.
        TestSupport.await(() -> cacheBroadcasts().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(show).downloaded);
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() throws Exception {
        download(show, null);
        cache.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 2);
        // Saving starts an AudioCacheSaver, handled directly; the map is then written to
        // audio_cache.dat in the app's files directory.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        TestSupport.idleMain();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // With null registered under the file name, the new service's selectFile starts a loader
        // that reads the saved file, so the checks below pass only if the entries survived the
        // save.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectFile("audio_cache.dat");
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        TestSupport.idleMain();
        assertTrue(restarted.isCached(show));
        assertEquals(cache.getFilePath(show), restarted.getFilePath(show));
    }

    @Test
    public void theDownloaderReportsProgressAndStopsWhenCancelled() throws Exception {
        // The live path is downloaded on a worker thread so the cancel can arrive while the
        // transfer is still running.
        final String live = "http://localhost:" + TestSupport.streamServer() + "/radio162167/live";
        final File target = new File(app.getCacheDir(), "live.wav");
        final FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
        final Intent request = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, live)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
        // onHandleIntent blocks until the download ends, so it runs on its own thread while the
        // test thread waits and cancels.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits for the first PROGRESS broadcast, so the cancel lands mid-transfer.
        TestSupport.await(() -> TestSupport.actions(broadcasts).contains("PROGRESS"));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, live);
        // The cancel goes through onStartCommand so it reaches the running download; the worker is
        // then given up to 5000 ms to finish.
        downloader.onStartCommand(cancel, 0, 2);
        worker.join(5000);
        TestSupport.idleMain();
        int sent = broadcasts.size();
        // Handling the cancel intent again afterwards must send no broadcast, so the count taken
        // at 528 stays the same.
        downloader.onHandleIntent(cancel);
        TestSupport.idleMain();
        assertEquals(sent, broadcasts.size());
        List<String> seen = TestSupport.actions(broadcasts);
        assertEquals("DOWNLOADING", seen.get(0));
        assertTrue(seen.contains("CANCELLED"));
        assertFalse(seen.contains("DOWNLOADED"));
        // A cancelled download leaves no target file behind.
        assertFalse(target.exists());
    }

    /** The device's media store, as far as setting a ringtone asks of it. */
    public static class MediaStoreFixture extends ContentProvider {
        /**
         * Inserted rows in insert order; row n, counting from 1, has the URI uri/n.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the URI with the new row count appended, so the first insert gives ".../1"
            // and the third ".../3".
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Maps ".../n" back to row n - 1 and returns its mime_type; a last segment that is not
            // a number throws.
            return rows.get(Integer.parseInt(uri.getLastPathSegment()) - 1).getAsString("mime_type");
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }
    }

    /**
     * The intent carries the item, the "Radio162167" folder and the sound type, and is handled on
     * the test thread.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio162167").putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        TestSupport.idleMain();
    }

    @Test
    public void aTrackIsSetAsRingtoneNotificationAndAlarmSound() {
        // Registered under the authority "media", the fixture receives the ringtone service's
        // inserts.
        MediaStoreFixture media = Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        Playlist playlist = AudioServiceTest.stationPlaylist("Radio162167");
        // Three calls insert rows 1, 2 and 3 in order: ringtone, notification, alarm.
        setSound(playlist.getItem(2), RingtoneManager.TYPE_RINGTONE);
        setSound(playlist.getItem(1), RingtoneManager.TYPE_NOTIFICATION);
        setSound(playlist.getItem(2), RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", TestSupport.actions(broadcasts).toString());
        assertEquals(3, media.rows.size());
        // Row index 1, the second insert, holds the notification sound.
        assertEquals(Boolean.TRUE, media.rows.get(1).getAsBoolean("is_notification"));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS) + "/chime.wav",
                media.rows.get(2).getAsString("_data"));
        // The notification sound is track 1, so a non-empty copy shows the remote file was fetched
        // from the stream server and written out.
        assertTrue(new File(media.rows.get(1).getAsString("_data")).length() > 0);
        // Each default sound points at its own row: ringtone /1, notification /2, alarm /3.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE).toString().endsWith("/1"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("/2"));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().endsWith("/3"));
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        AudioItem gone = AudioServiceTest.stationPlaylist("Radio162167").getItem(1);
        // Points track 1 at the 404 server, so the copy fails and ERROR is the only broadcast,
        // with no RINGTONE_SET.
        gone.uri = "http://127.0.0.1:" + missing.getAddress().getPort() + "/gone.mp3";
        setSound(gone, RingtoneManager.TYPE_RINGTONE);
        assertEquals("[ERROR]", TestSupport.actions(broadcasts).toString());
    }
}
