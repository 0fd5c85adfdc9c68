/*
 * Tests the audio service by creating it under Robolectric, taking back the instance its binder
 * hands out, giving that instance a station playlist and then driving it with start intents the
 * way a screen would. Every test begins with TestSupport.freshProcess and the local stream server,
 * and the media player shadow reports every source as 60000 ms long, ready 100 ms after it is
 * asked. State, error and now-playing broadcasts are recorded in arrival order, and the assertions
 * read that list after the main thread has run. The soundboard subclass goes through the same
 * bound and send helpers.
 */
package com.mivorio.dev335074.app379109;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The audio service, bound and started as a screen does, and the soundboard's own actions. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Action of the state broadcasts; states() keeps only intents with this action to rebuild the
     * sequence of player states.
     */
    private static final String STATE = TestSupport.PACKAGE + ".broadcast.STATE_CHANGED";
    /**
     * Action the service broadcasts when a source fails; the failing-source test expects it as the
     * very last recorded broadcast.
     */
    private static final String ERROR = TestSupport.PACKAGE + ".broadcast.ERROR";

    private Application app;
    /**
     * Filled by TestSupport.record in arrival order, so a test sees a broadcast only after the
     * main thread has been idled.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
        // The stream server runs before any playlist is built; CacheTest uses its return value as
        // the port of the local server behind the station's remote URIs.
        TestSupport.streamServer();
        // The device's decoder knows every source as a minute of audio, ready 100 ms after asked.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 100);
            }
        });
        // Three actions are recorded; assertions pick state and error broadcasts out of this one
        // shared list.
        broadcasts = TestSupport.record(STATE, ERROR, TestSupport.PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
    }

    /** Radio162167's tracks: a live stream, a remote file and an asset. */
    static Playlist stationPlaylist(String station) {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The expander's key and id are derived from the station name, so "Radio162167" gives the
        // id PACKAGE + ".Radio162167", the class name the notification test expects.
        expander.key = station + "/radio_playlist_1";
        expander.id = TestSupport.PACKAGE + "." + station;
        // getIdentifier returns 0 when no such array exists, and fromResources then receives the
        // ids 0 to 3; otherwise it gets four consecutive resource ids starting at the station's
        // track files array.
        int files = app.getResources().getIdentifier(station + "_track_files", "array", app.getPackageName());
        return expander.fromResources(app, files, files + 1, files + 2, files + 3).build();
    }

    /**
     * Configures and returns the instance that the binder holds, not the one buildService
     * returned, so a test acts on the service exactly as a bound screen would see it.
     */
    private <S extends AudioService> S bound(Class<S> type, Playlist playlist) {
        S service = Robolectric.buildService(type).create().get();
        // onBind is called with an empty intent, and its result is cast to ServiceBinder to reach
        // serviceRef.
        S viaBinder = type.cast(((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get());
        viaBinder.setPlaylist(playlist);
        viaBinder.playerType = 3;
        return viaBinder;
    }

    /**
     * Targets the service's own class with a track index extra, then runs the main thread for 200
     * ms so the 100 ms preparation and the broadcasts it triggers have finished before any
     * assertion.
     */
    private void send(AudioService service, String action, int track) {
        service.onStartCommand(new Intent(action, null, app, service.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, track), 0, 1);
        TestSupport.idleMain(200);
    }

    /**
     * Joins the state extras with spaces and splits them again; with no state broadcast at all the
     * result is [""], a list holding one empty string rather than an empty list.
     */
    private List<String> states() {
        StringBuilder states = new StringBuilder();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(STATE)) {
                states.append(intent.getStringExtra(AudioService.EXTRA_STATE)).append(' ');
            }
        }
        return Arrays.asList(states.toString().trim().split(" "));
    }

    @Test
    public void playsPausesResumesAndStopsWithBroadcastsAndTheNotification() {
        AudioService service = bound(AudioService.class, stationPlaylist("Radio162167"));
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Radio 162167 show", service.getNowPlayingText());
        // Fails only when the current track is streaming and an asset at once.
        assertFalse(service.isStreaming() && service.getCurrentItem().isAsset());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification text is the now-playing text followed by the state in brackets, here
        // "Radio 162167 show (playing)".
        assertEquals("Radio 162167 show (playing)", shadowOf(notification).getContentText().toString());
        assertEquals(TestSupport.PACKAGE + ".Radio162167",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
        // Preparing appears only once: resuming from Paused goes straight back to Playing without
        // preparing the source again.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());

        // Sent without the 200 ms idle, so the pause below arrives before the 100 ms preparation
        // delay has passed, and the service must still end up paused.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service, service.getStopAction(), -1);
        // Makes the next audio focus request fail, so the play at 275 must leave the service not
        // playing.
        shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send(service, service.getPlayAction(), 1);
        assertFalse(service.isPlaying());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEnds() {
        Playlist playlist = stationPlaylist("Radio162167");
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getPlayAction(), 2);
        // With the playlist's initial repeat mode, next on the last track (index 2) leaves the
        // index at 2.
        send(service, service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps 2 to 0, the live stream, and previous then wraps 0 back to 2, the
        // asset.
        send(service, service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isStreaming() && service.isPlaying());
        send(service, service.getPrevAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.getCurrentItem().isAsset() && service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF the three steps go 2, 1, 0 and then stay at 0 instead of wrapping.
        send(service, service.getPrevAction(), -1);
        send(service, service.getPrevAction(), -1);
        send(service, service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsToOpenSendsAnError() {
        Playlist playlist = stationPlaylist("Radio162167");
        // The exception is keyed on track 1's data source, so only opening that track throws; the
        // service ends stopped and the error broadcast carries the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("no such track"));
        AudioService service = bound(AudioService.class, playlist);
        send(service, service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(ERROR, error.getAction());
        assertEquals("no such track", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aPlaylistTheServiceDoesNotHoldIsLoadedAndThenPlayed() {
        // The service starts with no playlist; the first play, with index -1, runs before any
        // playlist id or load intent is given.
        AudioService service = bound(AudioService.class, null);
        Intent load = new Intent("load", null, app, Radio162167_PlaylistManager.class);
        send(service, service.getPlayAction(), -1);
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, TestSupport.PACKAGE + ".Radio162167")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 7, load, 0)), 0, 1);
        // The service fires the load PendingIntent, which Robolectric records as a started service
        // with action "load", and stays stopped while it waits.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = stationPlaylist("Radio162167");
        // The loaded playlist is handed over through a static call; after idling, the service
        // holds this same instance and plays index 1, the index from the earlier request.
        AudioService.onPlaylistLoaded(loaded);
        TestSupport.idleMain(200);
        assertSame(loaded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void theSoundboardRestartsAPlayingClipAndPausesWhenTheOutputTurnsNoisy() {
        SoundboardService soundboard = bound(SoundboardService.class, stationPlaylist("Radio162167"));
        send(soundboard, soundboard.getPlayAction(), 2);
        assertTrue(soundboard.isPlaying());
        // The shadow belongs to the player read from AudioService's private player field, so it
        // tracks the MediaPlayer the soundboard is actually using.
        ShadowMediaPlayer player = shadowOf(currentPlayer(soundboard));
        player.setCurrentPosition(5000);
        send(soundboard, soundboard.getPlayAction(), 2);
        // Playing the clip that is already playing rewinds it: from 5000 ms the position drops to
        // at most 200 ms, the length of the idle in send.
        assertTrue(player.getCurrentPositionRaw() <= 200);
        assertTrue(soundboard.isPlaying());

        // The system's becoming-noisy broadcast, delivered once the main thread idles, must move
        // the soundboard to paused.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        TestSupport.idleMain();
        assertTrue(soundboard.isPaused());
        soundboard.onDestroy();
    }

    /**
     * Reads the private field by reflection; if the field is missing or cannot be read, the test
     * fails with an AssertionError wrapping the cause.
     */
    private static android.media.MediaPlayer currentPlayer(AudioService service) {
        try {
            java.lang.reflect.Field field = AudioService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (android.media.MediaPlayer) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
