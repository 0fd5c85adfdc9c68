/*
 * Plays one track at a time through a MediaPlayer, with the states Stopped, Preparing, Playing and
 * Paused. Every change goes through setState, which broadcasts the new state and updates the media
 * session. Commands arrive as start intents or as calls from bound screens. A request for a
 * playlist the service does not hold is parked in pendingPlaylistId and pendingTrackIndex until
 * handOff delivers a playlist with that id on the main thread. startItem picks the source and
 * prepares asynchronously, and onPrepared restores the saved position and starts the player only
 * once audio focus is granted.
 */
package com.mivorio.dev335074.app379109;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Plays the tracks of the current playlist with a MediaPlayer, in the foreground with a
 * notification while it plays. Screens bind to it and send it the actions below; it tells them of
 * its state, track, position and errors by local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocus, Focused }

    private static final String PREFIX = "com.mivorio.dev335074.app379109.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /** The cache whose downloaded files are played instead of their remote copies. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the PlaylistManagers hand their playlists to. */
    private static AudioService instance;

    /** The kind of player the screens ask for; sent back with each state. */
    public int playerType;
    /**
     * setState copies it into the playlist, so screens sharing that playlist see it too.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * Rebuilt for each track and set to null together with the player. Its users check the state
     * or are called on a prepared player.
     */
    PlaybackController playbackController;
    AudioFocusHelper audioFocusHelper;
    /**
     * Reflects only what this service requested or was told. requestAudioFocus skips the system
     * call while it is Focused.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True when the track's uri goes straight to the player, rather than an asset or a cached
     * file.
     */
    private boolean streaming;
    private boolean autoStart;
    /**
     * Set only when a focus loss, not the user, paused a playing track; a later focus gain then
     * resumes it.
     */
    private boolean resumeOnFocusGain;
    /**
     * Holds a user pause made during Preparing, which onPrepared applies once the player is ready.
     */
    private boolean pauseWhenPrepared;
    /**
     * The playlist id a play request is waiting for. handOff accepts only a playlist with this id.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no specific track was asked for, so the arriving playlist's current index, or 0, is
     * played.
     */
    private int pendingTrackIndex = -1;
    /**
     * Built once and reused, because abandoning focus on API 26 and later takes the same request
     * object that was granted.
     */
    private AudioFocusRequest audioFocusRequest;
    private MediaSession mediaSession;
    private LocalBroadcastManager broadcastManager;

    public AudioService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static field lets handOff reach the running service. onDestroy clears it only if it
        // still refers to this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        setUpRemoteControls();
    }

    @Override
    public void onDestroy() {
        // The player goes first, then the focus, then the session, so nothing keeps playing after
        // focus is dropped.
        releasePlayer();
        abandonAudioFocus();
        tearDownRemoteControls();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // equals(null) is false, so a null intent or action matches nothing and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            // NEXT and SKIP do the same thing.
            skip();
        } else if (getPrevAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        // The service is not restarted with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Plays the track at TRACK_INDEX, or resumes or starts the current one; the track that is
     * playing goes on as it is. A PLAYLIST_ID that names another playlist than the service holds
     * sends PLAYLIST_LOAD_INTENT, and the track is played once that playlist arrives.
     */
    void play(Intent intent) {
        // -1 means no track was named.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request without a playlist id always uses the playlist the service already holds.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            // Without a load intent, the request stays pending until some PlaylistManager hands
            // this id over.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent drops the pending request, so handOff will ignore
                    // that playlist.
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        // The request is current when a track is loaded and either no index was given or the index
        // names the same track by isSameAs; for example, index 2 whose item has the current
        // track's type, uri and title.
        boolean current = currentItem != null && (index == -1 || (playlist != null && currentItem.isSameAs(playlist.getItem(index))));
        if (current && state == PlaybackState.Paused) {
            resume();
        } else if (current) {
            // Asking again for the track that is playing or preparing cancels a pending pause and
            // otherwise leaves it alone.
            pauseWhenPrepared = false;
            return;
        } else if (index >= 0) {
            playTrack(index);
        } else if (state == PlaybackState.Stopped && playlist != null) {
            // With no track loaded and no index given, plays the playlist's current track, or the
            // first when the current index is -1.
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    void playTrack(int index) {
        // A missing playlist or an out-of-range index is ignored, with no state change.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        startItem(playlist.getItem(index), playlist.folder);
    }

    /** Opens the track, from the assets, the cache or the network, and prepares it. */
    private void startItem(AudioItem item, String folder) {
        // Releasing first ensures at most one MediaPlayer exists at a time.
        releasePlayer();
        currentItem = item;
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Only the cache registered under CACHE_FILE is consulted; if it is not loaded, remote
            // tracks stream.
            AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
            streaming = false;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder when there is one; for
                // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (cache != null && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                player.setDataSource(cache.getFilePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // The second argument is false for live streams, the tracks without an end.
            playbackController = new PlaybackController(player, !item.type.isLiveStream());
            // The state is set to Preparing before prepareAsync, so the broadcasts below already
            // report it.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            updateRemoteControlMetadata();
            // Returns at once; onPrepared or onError continues the work later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure stops playback and broadcasts the message, or the exception's text
            // when there is no message.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set and the notification shown before the pause check, so a pending pause
        // reports Playing and then Paused.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        // Saved positions are keyed by uri in the "AudioService" preferences, and 0 means none.
        long position = getSharedPreferences("AudioService", MODE_PRIVATE).getLong(currentItem.uri, 0);
        if (position > 0 && playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            // Positions are milliseconds stored as a long; the int cast holds up to 2147483647 ms,
            // about 24.8 days.
            playbackController.seekTo((int) position);
        }
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            // false leaves the foreground but keeps the notification showing.
            stopForeground(false);
            return;
        }
        configAndStartMediaPlayer();
    }

    /** Takes the audio focus and starts the prepared player. */
    void configAndStartMediaPlayer() {
        // Focus is requested at each start. Without it the track stays Paused and nothing plays
        // until play is asked for again.
        requestAudioFocus();
        if (audioFocus != AudioFocus.Focused) {
            setState(PlaybackState.Paused);
            stopForeground(false);
            return;
        }
        // Starts the player only if it is not already playing.
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentItem != null) {
            // A finished track forgets its saved position, so it starts from the beginning next
            // time.
            clearPlaybackPosition(currentItem.uri);
        }
        // With AUTOMATIC, the playlist decides whether another track follows; false ends playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        fail("Media player error " + what + " (" + extra + ")");
        return true;
    }

    private void fail(String message) {
        // Stopping first means receivers of the error already see Stopped.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * @param byUser true when the listener asked for the pause; a pause for lost focus resumes
     *               when the focus comes back.
     */
    void pause(boolean byUser) {
        // Recomputed on each call, so a user pause cancels an earlier focus-loss resume.
        resumeOnFocusGain = !byUser && state == PlaybackState.Playing;
        if (byUser && state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
        // Preparing, Paused and Stopped return here, after the pending-pause flag has been
        // recorded.
        if (state != PlaybackState.Playing) {
            return;
        }
        player.pause();
        // Saved in milliseconds under the track's uri, and onPrepared seeks back to it.
        savePlaybackPosition(currentItem.uri, player.getCurrentPosition());
        setState(PlaybackState.Paused);
        stopForeground(false);
        if (byUser) {
            // A focus-loss pause keeps the focus registration, so AUDIOFOCUS_GAIN can still
            // arrive.
            abandonAudioFocus();
        }
    }

    private void resume() {
        // Playing is reported before focus is requested; configAndStartMediaPlayer sets Paused
        // again if focus is refused.
        setState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        configAndStartMediaPlayer();
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            play(intent);
        }
    }

    void stop() {
        // Unlike stopPlayback, this keeps the saved position for the track.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // An empty now-playing text tells the screens there is no track.
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        abandonAudioFocus();
        stopForeground(true);
    }

    /** Stops the current track and forgets where it was. */
    public void stopPlayback() {
        AudioItem item = currentItem;
        stop();
        if (item != null) {
            clearPlaybackPosition(item.uri);
        }
    }

    /** The next track, in the playlist's order. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    void previous() {
        if (playlist != null && playlist.size() > 0) {
            // Plays whatever index previous leaves as current, which may be the same track again.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Back to the start of the current track. */
    void rewind() {
        // Seeks only with a prepared player; Preparing and Stopped are ignored.
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused)
                && playbackController.isActionSupported(PlaybackController.Action.SEEK_TO)) {
            playbackController.seekTo(0);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
        }
    }

    /** Plays the address in the intent's data on its own. */
    void openUrl(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            // The uri's last segment becomes the title, and STREAM marks the track as live.
            AudioItem item = new AudioItem(uri.getLastPathSegment(), uri.toString(), null, AudioItem.Type.STREAM);
            // A playlist with no id and no folder replaces the current one, so a later play with
            // an id triggers a load.
            setPlaylist(new Playlist(null, null, new ArrayList<>(Collections.singletonList(item))));
            playTrack(0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            playbackController = null;
        }
    }

    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Screens that hold the same Playlist object read the state from it.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        updateRemoteControlState();
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the notification, which leads back to the screen of the playlist, and keeps the service in the foreground. */
    void updateNotification(String text) {
        // Defaults to the app's launch intent. If that is null, the notification has no tap
        // action.
        Intent screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as the class name of the activity to reopen.
            screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        }
        // FLAG_IMMUTABLE exists only from API 23.
        int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(screen == null ? null : PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | immutable))
                .build();
        // Calling again with the same id replaces the notification's text and keeps the service in
        // the foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    void onAudioFocusChange(int focusChange) {
        // Any other change pauses, including transient loss and ducking. Only AUDIOFOCUS_LOSS
        // counts as a user pause, which drops the focus and is not resumed on gain.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            audioFocus = AudioFocus.Focused;
            if (resumeOnFocusGain && state == PlaybackState.Paused) {
                resume();
            }
        } else {
            audioFocus = AudioFocus.NoFocus;
            pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
        }
    }

    int getAudioUsage() {
        return AudioAttributes.USAGE_MEDIA;
    }

    int getAudioContentType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(getAudioUsage()).setContentType(getAudioContentType()).build();
    }

    AudioFocusRequest getAudioFocusRequest() {
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(audioFocusHelper).build();
        }
        return audioFocusRequest;
    }

    void requestAudioFocus() {
        // API 26 and later use the shared request object; older releases register the helper as
        // the listener.
        if (audioFocus != AudioFocus.Focused && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.requestFocus(getAudioFocusRequest())
                : audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN))) {
            audioFocus = AudioFocus.Focused;
        }
    }

    void abandonAudioFocus() {
        // Abandons only when Focused; if the abandon is not granted, the state stays Focused.
        if (audioFocus == AudioFocus.Focused && (Build.VERSION.SDK_INT >= 26
                ? audioFocusHelper.abandonFocus(getAudioFocusRequest())
                : audioFocusHelper.abandonFocus())) {
            audioFocus = AudioFocus.NoFocus;
        }
    }

    /** Remembers where a track was paused, so that it goes on from there when played again. */
    protected void savePlaybackPosition(String url, long positionMs) {
        // apply writes in the background, and each uri is its own key.
        getSharedPreferences("AudioService", MODE_PRIVATE).edit().putLong(url, positionMs).apply();
    }

    protected void clearPlaybackPosition(String url) {
        getSharedPreferences("AudioService", MODE_PRIVATE).edit().remove(url).apply();
    }

    /** The media session through which the system's media controls see the track. */
    protected void setUpRemoteControls() {
        mediaSession = new MediaSession(this, "AudioService");
        mediaSession.setActive(true);
    }

    protected void tearDownRemoteControls() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }

    protected void updateRemoteControlState() {
        if (mediaSession != null) {
            // Maps the four states onto the session's states, with the position reported as
            // unknown.
            int sessionState = state == PlaybackState.Playing ? android.media.session.PlaybackState.STATE_PLAYING
                    : state == PlaybackState.Paused ? android.media.session.PlaybackState.STATE_PAUSED
                    : state == PlaybackState.Preparing ? android.media.session.PlaybackState.STATE_BUFFERING
                    : android.media.session.PlaybackState.STATE_STOPPED;
            mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
                    .setState(sessionState, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        }
    }

    protected void updateRemoteControlMetadata() {
        if (mediaSession != null) {
            mediaSession.setMetadata(new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, getCurrentTitle()).build());
        }
    }

    /** The current track's title, or "" with no track. */
    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    /** The text the screens show for the current track, or no_track when there is none. */
    public String getNowPlayingText() {
        // A track with a null title still counts, giving "".
        return currentItem != null ? getCurrentTitle() : getString(R.string.no_track);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list itself, so that the screen and the service share its current track. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Auto-starts only from Stopped, and only when the playlist has a current track.
        if (autoStart && state == PlaybackState.Stopped && playlist != null && playlist.getCurrentIndex() != -1) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Whether a playlist that is handed over starts playing its current track at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes from the network rather than a local file. */
    public boolean isStreaming() {
        // Cleared together with currentItem, so it is false after stop.
        return currentItem != null && streaming;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Where the current track is, in seconds, or -1 when none is playing or paused. */
    public int getPosition() {
        // MediaPlayer positions are in milliseconds, and integer division truncates; for example,
        // 65999 ms gives 65.
        return state == PlaybackState.Playing || state == PlaybackState.Paused
                ? player.getCurrentPosition() / 1000 : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Sequential when there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /** A PlaylistManager has loaded a playlist, on its own thread. */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOff(loaded);
    }

    /** A PlaylistManager has expanded a playlist, on its own thread. */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOff(expanded);
    }

    /**
     * On the main thread, a running service that waits for this playlist takes it and plays the
     * track it was asked for.
     */
    private static void handOff(final Playlist arrived) {
        // Posting to the main looper makes the service's fields change on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Ignored unless a request is waiting for exactly this id and the playlist has
                // tracks; an empty playlist leaves the request pending.
                if (service != null && arrived != null && arrived.size() > 0 && arrived.id != null
                        && arrived.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(arrived);
                    // Plays the requested index, otherwise the playlist's current one, otherwise
                    // 0; for example, pending -1 with current index -1 plays track 0.
                    service.playTrack(service.pendingTrackIndex >= 0 ? service.pendingTrackIndex : Math.max(arrived.getCurrentIndex(), 0));
                }
            }
        });
    }
}
