/*
 * Shows a radio track list from a Playlist in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService, while a bound AudioCacheService keeps download and cache state.
 * onCreate either builds the playlist at once from four parallel resource arrays or asks
 * Radio69197_PlaylistManager to load or expand it, and the manager's broadcasts hand the result
 * back through its static current-playlist slot. onStart binds both services and registers three
 * local broadcast receivers, onStop undoes those steps, and whichever of service connection and
 * playlist arrival comes second performs the one-time auto-play. Service broadcasts keep the
 * title, time text, play/pause buttons and row states in step, shuffle and repeat choices persist
 * in shared preferences, and context-menu actions open track-info dialogs, set ringtones through a
 * chain of permission steps, share text and manage downloads.
 */
package com.mivorio.dev335074.app379109;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener; refreshAdapter passes this for all three roles when it builds the
 * PlaylistAdapter.
 */
public class Radio69197 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * -1 means not yet resolved; onCreate fills it once from ColorResolver.resolve(this), and both
     * share paths pass it back to ColorResolver.resolve to build the fallback share text when
     * nothing better is available.
     */
    private int defaultTitleId = -1;
    // Request codes
    private static final int REQUEST_WRITE_SETTINGS                 =  50;
    /**
     * Codes 1 to 3 serve twice: as the runtime permission request code and, in
     * requestStoragePermission and onRequestPermissionsResult, as the selector for the ringtone
     * type. Code 50 belongs to the write-settings screen and must stay distinct so
     * onActivityResult can tell it apart.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE     =  1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION =  2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM        =  3;
    /**
     * These two carry the request code and playlist index across the asynchronous steps of a
     * permission flow (confirm dialog, system settings screen, system permission prompt), since
     * the system result only returns the code; -1 in either means nothing is pending, and the
     * paths that end a flow reset both.
     */
    private int pendingPermissionRequest                    = -1;
    private int pendingPermissionItem                       = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance is created lazily and reused, so a new message from showToast replaces
     * the text of the same Toast instead of creating another one.
     */
    private Toast toast = null;
    /**
     * Both colours start as the same translucent white and are replaced by applyToolbarTheme;
     * textColor tints the control icons and title and time text.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * Holds the last music-controls colour received in onToolbarSwatchReady that was not -1.
     */
    private int swatchColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing; it is
     * saved in instance state and compared with the no_track string to decide whether a stopped
     * state should blank the title.
     */
    private String statusText;

    /**
     * Ids for the activity-managed dialogs: INFO_DIALOG_ID displays the collected details, while
     * preparing GETTING_INFO_DIALOG_ID is what starts the lookup itself.
     */
    private static final int INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable queries
     * it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isParentReachable() {
        // Delegates the reachability decision entirely to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A private preferences file separate from the per-activity file returned by getPreferences;
     * it holds only the PLAYLIST_MODE and REPEAT_MODE strings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Writes the mode to the activity's playlist and, separately, to the service's playlist,
     * because the service may hold a different Playlist object; commit writes synchronously so a
     * getPlaylistMode call straight after reads the new value. Menu callers pass null text to
     * change the mode silently.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (null != playlist) playlist.shuffleMode = shuffleMode;
        AudioService service = audioService;
        if (null != service) {
            Playlist servicePlaylist = service.getPlaylist();
            if (null != servicePlaylist) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }
    /**
     * Resolution order is the stored preference, then the activity's playlist, then the service,
     * then SEQUENTIAL. Example: first launch with nothing stored, no playlist yet and no service
     * connection returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getAudioPreferences();
        final String storedMode = (null != prefs) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException if the stored string names no ShuffleMode
        // constant.
        if (null != storedMode) mode = Playlist.ShuffleMode.valueOf(storedMode);
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Updates the service through its setter first, then the local playlist field, then persists
     * the name under REPEAT_MODE; like setPlaylistMode, a null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        final AudioService service = audioService;
        if (null != service) service.setRepeatMode(repeatMode);
        if (null != playlist) playlist.repeatMode = repeatMode;
        final SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener is attached to both buttons, so each handler must switch on which;
     * back or outside taps go to cancelHandler instead. Both callers treat anything other than
     * BUTTON_POSITIVE as a refusal and clear the pending permission state.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Null or empty text is ignored, so callers can pass optional messages without checking them.
     */
    private void showToast(String text) {
        if (null == text || text.length() == 0) return;
        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(text);
            toast.show();
        }
    }
    /**
     * Play and pause swap by visibility: with both views present exactly one of them is shown.
     * Buttons are looked up lazily and cached in the fields.
     */
    private void updateControls(boolean playing) {
        // Playback of some other playlist counts as not playing here, so this screen keeps its
        // play button visible while the service plays something else.
        final boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set from the binder's serviceRef.get() on connection, which can yield null, so each use
     * null-checks it. onServiceDisconnected keeps the reference and only onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * cacheBound follows bindService's return value in onStart and is cleared in onStop after
     * unbinding.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The receivers are created and registered in onStart only when null and unregistered and
     * nulled in onStop, so a start/stop cycle never registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The list the screen shows; it is replaced by the service's Playlist object when both
     * describe the same playlist, and by the manager's current playlist on load and expand
     * broadcasts.
     */
    private Playlist playlist;
    private AsyncLoadTask serviceTask;
    /**
     * The CacheSyncTask started on each cache connection; onStop cancels it with interruption.
     */
    private CacheSyncTask infoTask;

    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private View trackInfoView;
    /**
     * The track-info fields survive rotation through onSaveInstanceState, so onPrepareDialog can
     * rebuild the info dialog from them after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Non-null while a lookup has been asked for or is running; the GETTING_INFO dialog's prepare
     * step reads it to start the lookup, and every finishing path sets it back to null.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against by isNewBadUrl; volatile because the value may be read from threads other
     * than the one that wrote it.
     */
    volatile String lastBadUrl;

    /**
     * serviceBinding is true from bindService until onStop; both flags stop onStart from binding
     * twice, and onStop unbinds when either is set because a bind still in progress already holds
     * the connection.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the context-menu entries twice, once when the menu is built and again when
     * an entry is selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Set true when the system retains state for a configuration change and back to false in the
     * next onPause.
     */
    private boolean retainingInstance;
    /**
     * Flipped on each blink tick, so consecutive ticks alternate the time view between hidden and
     * shown.
     */
    private boolean timeBlinkOn = false;
    /**
     * A Handler built with no Looper binds to the thread constructing the activity, which is the
     * main thread, so posts through it run UI work there.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    /**
     * Read from the resource arrays on a fresh create or restored from the bundle; it controls
     * playlist saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create not started from a notification; cleared once the playlist and
     * the service are both present, so auto-play of track 0 is attempted at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    // Blinks the current time view while playback is paused
    private BlinkController blinker = new BlinkController(
        new Runnable() {
            @Override
            public void run() {
                // timeBlinkOn starts false, so the first tick hides the time and the next shows it
                // again. The stop paths force the view VISIBLE themselves, because the blinker may
                // stop on a hidden phase.
                if (Radio69197.this.currentTimeView != null) {
                    Radio69197.this.currentTimeView.setVisibility(Radio69197.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                    Radio69197.this.timeBlinkOn = !Radio69197.this.timeBlinkOn;
                }
            }
        }
    );
    /**
     * Polls the bound service on each run and feeds the position to the seek bar and
     * TimeFormat.format; it reposts itself one second later only while the service reports
     * playing, so after pause or stop the loop ends by itself and updateNowPlayingUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position yet; the time then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Without a seek bar the repost goes through the time view instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles the playback service bind started in onStart or playTrack; connection is where the
     * service is given this playlist and where deferred auto-play can fire.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to a local service, we cast the IBinder
            // object and get a reference to the service directly
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marking bound before updateNowPlayingUi lets later playTrack calls refresh the UI
            // directly instead of binding again.
            serviceBound = true;
            // Once we have a reference to the service, we can update the UI from the service data.
            updateNowPlayingUi();

            // After a rebind the service may already be paused on this playlist, so blinking
            // resumes without waiting for a state broadcast.
            if (null != audioService) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinker) blinker.start();
                }
            }

            // If the service holds no playlist it receives this one without auto-start; if it
            // already holds the same playlist, the activity adopts the service's object so current
            // index and playback state are shared with the adapter.
            if (null != playlist && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with zero items is treated like no playlist at all.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // A different non-empty playlist is left untouched here; the canStart check
                    // below decides whether auto-play may replace it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // canStart allows auto-play only when the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist gives false, so a user's pause
                // is not overridden; paused on a different playlist gives true.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins over autoPlayPending. refreshAdapter runs
                // the same check, so whichever of playlist and connection is ready second starts
                // playback, and both flags are cleared so it happens once.
                if (autoPlayIndex >= 0) {
                    if (canStart) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service starts a background pass that reconciles each row's cache state
     * with files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Because we have bound to a local service, we cast the IBinder
            // object and get a reference to the service directly
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // The shared cache file is selected before this screen's cache file is merged into it,
            // then the sync task runs against the result.
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio69197_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            infoTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads the playlist and both
            // services through it.
            infoTask.owner = Radio69197.this;
            infoTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears only the bound flag and serviceTask; audioCacheService keeps its last
            // reference.
            cacheBound = false;
            serviceTask = null;
        }
    };


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and the list, restores dialog and refresh state from the bundle, reads
        // the auto-play extras, then either requests a playlist load from the manager or builds
        // the playlist directly.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69197_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout instead of taking one
        // from the stub.
        if (null != stub) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        // The RecyclerView is required: it is used without a null check here and in the adapter
        // updates later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used for the fallback share text
        if (defaultTitleId == -1) {
            // Runs once per instance because of the -1 guard.
            defaultTitleId = ColorResolver.resolve(this);
        }

        // restoring becomes true when the info dialog was showing or a lookup was pending, which
        // shortens the allowed playlist age below to zero.
        boolean restoring = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) restoring = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A launch from the playback notification must not restart playback, so it disables
        // autoPlayPending; AutoPlayTrack defaults to -1, meaning no explicit track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (null != intent) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // After rotation the bundle is non-null, so auto-play is not repeated.
        autoPlayPending = (null == savedInstanceState && !fromNotification);
        // See if we are loading, etc.
        if (Radio69197_PlaylistManager.isLoadingOrExpanding(this)) {
            // Refresh action bar progress if needed
            if (null == savedInstanceState) {
                // Read the status and determine whether to show/hide the
                // refresh action
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69197_track_types, R.array.Radio69197_track_files);
                // Computed only on a fresh create; on recreation the flags come from the bundle
                // instead.
                refreshNeeded = playlistExpandable;
            }
            // If the playlist is currently expanding, show the refresh
            // action bar progress
            if (Radio69197_PlaylistManager.isExpanding(this)) {
                // The progress shows only while the manager is expanding; a plain load in progress
                // leaves the refresh item idle.
                showRefreshAction();
            }
        } else {
            // Read the playlistExpandable flag and determine whether to show/hide the
            // refresh action
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69197_track_types, R.array.Radio69197_track_files);
            // Max age 86400000 ms is 24 hours; when a dialog is being restored the age is 0
            // instead.
            if (playlistExpandable) {
                // Refresh needed, show action
                refreshNeeded = true;
                // Request the playlist load (and expand) operation
                requestPlaylistLoad((showingTrackInfo || restoring) ? 0L : 86400000L);
            } else {
                // Expanding playlists is not supported. Create a playlist
                // and load it automatically.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The key and the class-name id are the same values refreshPlaylist uses, so both
                // ways of building the list produce the same playlist identity.
                builder.key = "Radio69197/radio_playlist_0";
                // Files, titles, descriptions and types come from four parallel resource arrays
                // read by position.
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio69197_track_files, R.array.Radio69197_track_titles, R.array.Radio69197_track_descriptions, R.array.Radio69197_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from the stored preference and repeat starts OFF, as in the load
                // and expand handlers.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Assign music controls to the media (music) stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad stuff
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        // The window service's default display is read once for its rotation.
        final Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the text colour from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Each button id sends one service action; prev and next also work without playback by moving
     * only the local playlist index.
     */
    @Override
    public void onClick(View view) {
        if (null == view) return;
        final int id = view.getId();
        // The service gets this playlist on every press, and the index sent is the playlist's
        // current index (0 when there is no playlist), so play resumes from the row the user last
        // moved to.
        if (id == R.id.play) {
            if (null != audioService) {
                // Player type 3 is written both to the service field and to the intent extra.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69197");
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist it moves the track itself; otherwise only the
            // local index changes and the adapter redraws so the highlighted row moves.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (null != playlist) {
                // MANUAL marks a user-driven advance, as opposed to one at the end of a track.
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, not the playlist field, so it follows what was
            // last persisted.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
            // mode counts as OFF, so the first press turns on repeat-one.
            Playlist.RepeatMode repeatMode = (null != playlist && null != playlist.repeatMode) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
            }
        }
        return getString(resourceId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that the device has telephony; each
     * failure shows a long toast. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the telephony check; only the
                        // ringtone type needs it.
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The result comes back as RINGTONE_SET or ERROR broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount returns false.
     */
    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        // Constant-first equals also returns false for a null state.
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            return true;
        }
        return false;
    }

    /**
     * True for any non-null url that differs from lastBadUrl; a null url returns false, so such
     * items skip the stream lookup and show empty info.
     */
    private boolean isNewBadUrl(String url) {
        return null != url && !url.equals(lastBadUrl);
    }

    /**
     * Clears the pending lookup before posting, so a save that happens in between does not record
     * the item again; the dialog work is posted to the main-thread handler whatever thread the
     * caller uses.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        // handler is final and set at construction, so this guard never returns early in practice.
        if (null == handler) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog discards it, so its prepare step, which starts a
                // lookup, does not run again for this result.
                removeDialog(GETTING_INFO_DIALOG_ID);
                // info is compared by identity with ShoutcastInfo.empty() and also checked for
                // null; either case shows just the item title with no stream details.
                if (info != ShoutcastInfo.empty() && null != info) {
                    final String newline = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, a blank line and
                    // the song. Example: item "Station" and song "Tune" give "Station", newline,
                    // newline, "Tune"; an empty song title leaves "Station".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                    // Five lines: online or offline by status being nonzero, current and unique
                    // listeners, peak, maximum, and bitrate, joined by the platform line
                    // separator.
                    StringBuilder desc = new StringBuilder()
                        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                        .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
                        .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
                        .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
                        .append(getString(R.string.metadata_bitrate, info.bitrate));
                    trackInfoShoutcast = desc.toString();
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Radio items carry no artist, album or year, so those strings are cleared and
                // their sections hide in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new result opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog runs onPrepareDialog, which reads the fields set above, so they must
                // be assigned first.
                showDialog(INFO_DIALOG_ID);
                isNewBadUrl(item.uri);
            }
        });
    }

    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * A delayed ad load puts a fresh ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)Radio69197.this.findViewById(R.id.contentAdLayout));
    }
    /**
     * The list position and playlist state are saved on every pause, so leaving for any reason
     * keeps them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }
    /**
     * Undoes onStart in turn: time updates, playlist save, cache sync task, both service bindings,
     * the three receivers and the refresh progress.
     */
    @Override
    public void onStop () {
        super.onStop();
        if (currentTimeView != null) {
            // Removes only callbacks queued on the time view.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio69197_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist
                savePlaylist();
            }
        }
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // cacheBound was set from bindService's result, so a failed bind is never unbound.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistered receivers are nulled so the next onStart registers fresh ones.
        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes the next lookups fetch them again; updateNowPlayingUi
        // only sets the title while trackTitleView is null, so the title refreshes after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears progressWhenReady.
        hideRefreshAction();
    }
    /**
     * Only expandable playlists react: EXPANDED refreshes at once, SAVED reloads with a 24-hour
     * max age, and any other or missing status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio69197_PlaylistManager.readStatus(this);
            if (null != status) {
                if (status == PlaylistStatus.EXPANDED) {
                    // Refresh the playlist immediately
                    refreshPlaylist();
                } else if (status == PlaylistStatus.SAVED) {
                    // Request the playlist load (and expand) operation
                    requestPlaylistLoad(86400000L);
                }
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Marks that state is being retained for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the track-info fields, the pending lookup item and the refresh flags so onCreate can
     * rebuild the dialog and menu after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // no TrackInfoScrollY is written and restore falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service, starts and binds the cache service,
     * registers the receivers and refreshes the now-playing UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stays true until onStop, which blocks a second bind while the first
            // is pending.
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 travel in the bind intent.
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // startService runs first so the service outlives the binding; cacheBound reflects
            // whether the bind succeeded.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Broadcasts from a LocalBroadcastManager are delivered on the main thread, so the
        // receivers may touch views directly.
        if (null == audioServiceReceiver) {
            // Register the AudioService broadcast receiver
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (null == setRingtoneReceiver) {
            // Register the SetRingtoneService broadcast receiver
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (null == playlistReceiver) {
            // Register the PlaylistManager broadcast receiver
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this call does nothing; onServiceConnected calls it again.
        updateNowPlayingUi();
    }
    /**
     * -1 takes the primary colour from the toolbar theme attribute; a theme id of 0 keeps the
     * earlier textColor. Any other value is used as the text colour directly.
     */
    private void applyToolbarTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                final int tempColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                textColor = tempColor;
            }
        } else {
            textColor = primaryColor;
        }
        // accentColor starts equal to textColor and is replaced by the theme's secondary colour,
        // with textColor as the fallback argument, when a toolbar theme exists.
        accentColor = textColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            final int tempColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
            accentColor = tempColor;
        }
        // Play, pause and stop icons are tinted with SRC_IN, which keeps the icon shape and
        // replaces its colour.
        final ImageView play = (ImageView)findViewById(R.id.play);
        if (null != play) play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (null != pause) pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (null != trackTitle) trackTitle.setTextColor(textColor);
        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (null != currentTime) currentTime.setTextColor(textColor);
        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (null != stop) stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * Callback with swatch colours; -1 for the controls colour leaves the background as is, and
     * the text colour goes on to applyToolbarTheme, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int musicControlsColor, int toolbarTextColor) {
        if (musicControlsColor != -1) {
            swatchColor = musicControlsColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != controls) controls.setBackgroundColor(swatchColor);
        }
        applyToolbarTheme(toolbarTextColor);
    }

    /**
     * The lookup task is cancelled before super.onDestroy so it can't be left running with this
     * activity as its target.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without a
     * TelephonyManager it returns true.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (null != telephonyManager) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69197_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
     * dialog's scroll. 5400 has nothing left to do here.
     */
    static void showStreamInfo(Radio69197 radio, AudioItem item, ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Performs the same reset that showTrackInfo does first, letting a callback end a lookup
     * without showing a dialog.
     */
    static void clearTrackInfoLookup(Radio69197 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    /**
     * Makes the next info dialog open at the top.
     */
    static void resetTrackInfoScroll(Radio69197 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void access$5400(Radio69197 radio) {
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen; the
     * answer arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
     * storage permission.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the user
                            // grants this package the write-settings permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        default: {
                            // Negative button and cancel both drop the pending request, so a later
                            // result cannot act on it.
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * From API 23 writing system settings needs a runtime grant checked with
     * Settings.System.canWrite; on older versions the manifest permission suffices, so it returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    /**
     * Three outcomes: if storage is already granted the ringtone is set at once and the pending
     * fields cleared; if a rationale should be shown a confirm dialog comes first; otherwise the
     * system prompt appears directly. Prompt results arrive in onRequestPermissionsResult.
     */
    private void requestStoragePermission(final int requestCode, final int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = itemIndex;
        // Only WRITE_EXTERNAL_STORAGE is checked here; the write-settings step has already passed
        // before this is called.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale flag is true after the user has declined once without choosing not to
            // be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored pendingPermissionRequest is used as the code,
                                    // which equals requestCode unless another flow overwrote it
                                    // while the dialog was open.
                                    ActivityCompat.requestPermissions(Radio69197.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                }
                                default: {
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                // The system prompt answers through onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // The code selects the type: 1 ringtone, 2 notification, 3 alarm; any other code does
            // nothing.
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_WRITE_STORAGE_FOR_ALARM: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // Clears the pending state only on this immediate path; the prompt paths clear it when
            // the result arrives.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }
    /**
     * The result carries only the code, so the row index comes from pendingPermissionItem; an
     * empty grantResults array means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingPermissionItem was stored by requestStoragePermission before the
                    // prompt.
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_STORAGE_FOR_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Reset after every result, including codes passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }
    /**
     * Only code 50 is handled: when settings became writable and both pending fields are set, the
     * flow continues to the storage permission; if the user did not grant it, the pending request
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    // requestStoragePermission resets the fields itself, so they are passed by
                    // value first.
                    if (-1 != pendingPermissionRequest && -1 != pendingPermissionItem) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Asks the manager service to load the saved playlist file; the answer is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long sinceTime) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.action.LOAD", null, this, Radio69197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69197_playlist.json");
        // The maximum age is in milliseconds, for example 86400000 for 24 hours or 0.
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", sinceTime);
        startService(intent);
    }


    /**
     * Does nothing unless the service is connected and playing this playlist; otherwise the title,
     * time and buttons keep their current values.
     */
    private void updateNowPlayingUi() {
        if (null != audioService && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only when the cached view is null, which is
                // after onStop or playTrack cleared it; while cached, broadcasts keep it current.
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // Update the current time textview
                String timeText;
                // getPosition returns -1 before any position exists, shown as 0:00.
                final int position = audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormat.format(position);
                } else {
                    timeText = "0:00";
                }
                setTimeText(timeText);

                // Keep updating the time while playing
                if (audioService.isPlaying()) {
                    if (null != currentTimeView) {
                        // Removing first keeps only one updater queued on the time view, so
                        // repeated calls don't speed up the once-a-second refresh.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Buttons reflect the service's playing flag, filtered again for this playlist inside
            // updateControls.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot and only the file
     * name travels in the intent, so setCurrentPlaylist must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.action.SAVE", null, this, Radio69197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69197_playlist.json");
        Radio69197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Builds the two managed dialogs once per id until removeDialog; onPrepareDialog fills them
     * before each show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch(dialogId) {
            case INFO_DIALOG_ID:
                // Create our Dialog
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // reopen the dialog after recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case GETTING_INFO_DIALOG_ID: {
                // An indeterminate progress dialog; cancelling it stops the running lookup and
                // discards the dialog.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel handler acts only while a lookup task exists.
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * INFO fills the five sections from the saved fields; GETTING_INFO picks the kind of lookup
     * from the pending item and starts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case INFO_DIALOG_ID: {
                // Fills only while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps whatever it last showed.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        // An empty or null title falls back to the track_has_no_title string, so
                        // the title line is never blank.
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section hides its heading, divider line and text together when its
                    // string is null or empty; artist, album and year are always empty for results
                    // built in showTrackInfo.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artist) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artist) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != album) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != album) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != year) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != year) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != description) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posting the scroll runs it after the description text is laid
                                // out, when the scroll range covers the restored offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != description) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Preparing the progress dialog is what starts the lookup; without a pending item the
            // dialog is dismissed through a posted Radio69197$18.
            case GETTING_INFO_DIALOG_ID: {
                // Check to see if we have a track to get info for
                if (null != trackInfoItem) {
                    AudioItem item = trackInfoItem;
                    // Live streams use StreamInfoTask; other items use AssetInfoTask for bundled
                    // assets and RemoteInfoTask for everything else.
                    if (item.type.isLiveStream()) {
                        // A url equal to lastBadUrl, or a null url, skips the network and shows
                        // the empty info at once.
                        if (isNewBadUrl(item.uri)) {
                            trackInfoItem = item;
                            // The callback is built from this activity and the item and handed to
                            // the task.
                            StreamInfoTask.DownloadCallback callback = new Radio69197$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new Radio69197$16(this, item);
                        // Assets open as a file descriptor from the APK, resolved under the
                        // playlist folder.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String url = item.uri;
                                final String folder = (null != playlist) ? playlist.folder : null;
                                // A non-empty folder is prefixed with a slash. Example: folder
                                // "audio" and uri "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder opens "a.mp3".
                                if (null != folder && !"".equals(folder)) url = folder + "/" + url;
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // When the asset cannot be opened the lookup state is cleared
                                // before Radio69197$17 is posted with the item.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Radio69197$17(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a live stream nor an asset is looked up by
                            // its uri.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dismiss this dialog
                    if (null != handler) {
                        handler.post(new Radio69197$18(this));
                    }
                }
            }
        }
    }

    /**
     * Inflates the menu, forces share to an always-visible icon or removes it, and keeps the
     * refresh item only when a refresh is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The same item is set up twice; the second block repeats the first and adds the icon.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (null != shareMenuItem) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareMenuItem) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Caching refreshMenuItem lets showRefreshAction and hideRefreshAction reach it later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request made before the menu existed.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, stop, refresh and mode changes; anything not marked handled also goes to
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String fallback = "";
                // Share text prefers what the service is playing, then this playlist's current
                // item, then the fallback from defaultTitleId.
                if (null != audioService && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    // The no_track text is treated as nothing playing. Example: now-playing text
                    // "Song" gives listening_to("Song"); for a remote item its uri is appended
                    // after a space.
                    if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        fallback = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (null != item2 && item2.isRemote()) {
                        if (fallback.length() > 0) fallback += " ";
                        fallback += item2.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no track and the playlist has a current index
                    // other than -1.
                    AudioItem item2 = playlist.getCurrentItem();
                    fallback = buildNowPlayingText(item2);
                }
                // The fallback applies only when neither source produced text.
                if (fallback.length() == 0) {
                    fallback =  getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fallback);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // This screen always answers that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The stop menu item sends the stop action only while the service is connected, but
            // counts as handled either way.
            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the refresh replaces the list data.
                saveListState();
                refreshPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69197");
                break;
            }
            // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees
            // these items.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes require a playlist; without one the item falls through to super.
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            default: {
                break;
            }
        }
        // Return true if we handled the menu item, otherwise use default menu handling
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * statusText is recorded before the view lookup so the text is saved and restored even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }
    /**
     * The time view is looked up lazily and cached; progressUpdater and updateNowPlayingUi both
     * write through here.
     */
    private void setTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }


    /**
     * Sets the local index, fetches the item through the adapter, hands this playlist to the
     * service without auto-start and sends PLAY with the index; nothing is sent when the adapter
     * has no item or the service is missing.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must already exist here, since recyclerView is assumed non-null and its
        // adapter is cast.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (null == adapter) ? null : (AudioItem)adapter.getItem(position);
        if (null != item && null != audioService) {
            // Make sure the playlist is set
            audioService.setPlaylist(playlist);
            // Player type 3 is set on the service directly; the play intent carries only the
            // index.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi take the title from
            // the service.
            trackTitleView = null;
            // When not yet bound the play intent is reused to bind, and onServiceConnected
            // refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                // Bind to AudioService
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }
    /**
     * True only when both exist and the service's playlist is the same playlist as this one
     * according to isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (null != audioService && null != playlist) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSamePlaylist(servicePlaylist);
        }
        return false;
    }

    /**
     * Negative positions are ignored, which also covers RecyclerView.NO_POSITION (-1).
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69197");
    }

    /**
     * Reads the per-activity preferences that saveListState writes; with nothing stored the list
     * scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row plus, when a playlist exists, its playback state name and
     * current index.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, for example with an empty list, and
            // is stored as 0.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Every item in the list can have a context menu that depends on the item type
    @Override
    public void onCreateTrackMenu(ContextMenu menu, final int index) {
        // The group id encodes the action and the item id the playlist index;
        // onContextItemSelected reads both back. Example: Track info on row 5 adds group 6 with
        // item id 5.
        if (null != playlist && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                // A null item still gets the other entries, under a generic header and without
                // Track info.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification, alarm and share depend only
            // on their flags.
            if (ringtoneAllowed && hasPhoneService()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    /**
     * Item id -1 goes to super. Groups 1 to 4 and 6 come from onCreateTrackMenu; groups 11 to 19
     * cover downloads, playback control, progress reset and cached-file deletion. Handled groups
     * return true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Get info for the selected item
                if (null != playlist) {
                    // trackInfoItem must be set before showDialog, because the progress dialog's
                    // prepare step reads it to start the lookup.
                    final AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        trackInfoItem = audioItem;
                        showDialog(GETTING_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case 1: {
                // Each flag is checked again, then the write-settings grant is obtained first if
                // needed and the storage permission after it.
                if (!ringtoneAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
                }
                break;
            }
            case 2: {
                if (!notificationAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
                }
                break;
            }
            case 3: {
                if (!alarmAllowed) break;
                if (canWriteSettings()) {
                    requestStoragePermission(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
                }
                break;
            }
            case 4: {
                if (!shareAllowed) break;
                // Builds share text from the selected row; an empty result falls back to the
                // defaultTitleId text.
                Intent shareIntent = null;
                if (null != playlist) {
                    final AudioItem shareItem = playlist.getItem(index);
                    if (null != shareItem) {
                        String fallback = buildNowPlayingText(shareItem);
                        if (fallback.length() == 0) {
                            fallback =  getString(R.string.listening_to, ColorResolver.resolve(this, defaultTitleId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, fallback);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (null != shareIntent) {
                    startActivity(shareIntent);
                }
                break;
            }
            // Downloads the row and plays it when the download finishes; live streams and items
            // not marked downloadable are skipped silently.
            case 11: {
                // Get audio item
                AudioItem downloadItem = null;
                if (null != playlist) {
                    downloadItem = playlist.getItem(index);
                }
                // Download the selected audio item and play it once available
                if (null != downloadItem && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    Intent intent;
                    PendingIntent autoplayIntent;
                    // Each PendingIntent gets a fresh request code: with flags 0 an existing
                    // PendingIntent for an equal intent and code would be reused with its old
                    // extras, so another row's request could start the wrong track.
                    int requestCode = IdGenerator.next();
                    Playlist autoplayPlaylist = playlist;
                    String autoplayTitle = downloadItem.title;
                    // Prepare intent to have the audio service start playing this item
                    intent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
                    // The autoplay intent carries the index, player type 3, the playlist id when
                    // present, the manager's action prefix and a non-empty title.
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                    if (null != autoplayPlaylist) intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", autoplayPlaylist.id);
                    // Also prepare a playlist manager load intent to be called if the service needs to load the now playing playlist
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio69197_PlaylistManager.getActionPrefix());
                    if (null != autoplayTitle && !autoplayTitle.isEmpty()) {
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", autoplayTitle);
                    }
                    Intent loadIntent = Radio69197_PlaylistManager.createLoadIntent(this, "Radio69197_playlist.json");
                    // The load intent is wrapped in its own PendingIntent so the audio service can
                    // fire it later.
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // PendingIntent.getService with flags 0 returns null only in cases outside
                    // this code's control, handled below with an error toast.
                    autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (null != autoplayIntent) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with the uri, the autoplay flag and the
                        // PendingIntent.
                        if (null != audioCacheService) {
                            audioCacheService.startDownload(downloadItem.uri, false, true, autoplayIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69197");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Downloads the row without playing it, again only for downloadable non-live items.
            case 12: {
                // Get audio item
                AudioItem downloadItem = null;
                if (null != playlist) {
                    downloadItem = playlist.getItem(index);
                }
                // Download the selected audio item without playing it
                if (null != downloadItem && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                    if (null != audioCacheService) {
                        audioCacheService.download(downloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", (Uri)null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            }
            case 13: {
                // Get audio item
                AudioItem downloadItem = null;
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (null != playlist && null != audioCacheService) {
                    downloadItem = playlist.getItem(index);
                    if (null != downloadItem) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            }
            // Both groups start playback of the row, as a list tap does.
            case 14:
            case 15: {
                // Start playing the selected item
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69197");
                break;
            }
            case 16: {
                // Pause, if we are playing this track
                if (null == audioService || null == playlist) break;
                // Pauses only when the service plays this playlist and the row is its current
                // index.
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // Stop, if we are playing this track
                if (null == audioService || null == playlist) break;
                // Stops only under the same condition as pause.
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (!isPlaying) break;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                break;
            }
            // Resets the row's saved progress to 0; if the row is playing, playback stops first.
            case 18: {
                boolean partial = false;
                if (null == audioService || null == playlist) break;
                final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                // A playing row is stopped directly on the service, not through an intent, before
                // its progress is reset.
                if (isPlaying) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    partial = true;
                    if (null != audioCacheService) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                } else if (null != audioCacheService) {
                    // Not playing: the reset needs a bound cache service, and without one nothing
                    // changes and no redraw happens.
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    partial = true;
                }
                // Update adapter
                if (partial) {
                    // The redraw shows the cleared progress on the row.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
                break;
            }
            // Deletes the row's cached file through the bound service or, failing that, through a
            // DELETE intent carrying the uri.
            case 19: {
                // Get audio item
                AudioItem downloadItem = null;
                if (null != playlist) {
                    downloadItem = playlist.getItem(index);
                }
                // Delete the downloaded audio file for the selected item, if any
                if (null != downloadItem) {
                    if (null != audioCacheService) {
                        audioCacheService.deleteCachedFile(downloadItem.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", (Uri)null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", downloadItem.uri);
                        startService(intent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Places a playlist shell with the same key, id and modes as onCreate in the manager's static
     * slot, then sends EXPAND with the four resource array ids and the file name; the result
     * arrives as PLAYLIST_EXPANDED and the list is saved after expanding.
     */
    private void refreshPlaylist() {
        // Call upon the PlaylistManager to expand the current playlist
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio69197_PlaylistManager.class);
        // The builder's playlist must be in the static slot before startService, since the intent
        // carries only resource ids.
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Radio69197/radio_playlist_0";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio69197_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // Set playlist files and track title resource ids
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69197_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69197_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69197_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69197_track_types);
        // Set the file name the playlist is saved to
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69197_playlist.json");
        // Specify that the playlist should be saved after expanding
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown right away, or deferred until the menu exists.
        showRefreshAction();
    }
    /**
     * progressWhenReady stays true only when the menu item is missing. Example: called in onCreate
     * before the menu exists, the flag stays true and onCreateOptionsMenu expands the item later.
     */
    private void showRefreshAction() {
        progressWhenReady = true;
        if (null != refreshMenuItem) {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
    /**
     * Clears the deferred request too, so a later menu build does not show stale progress.
     */
    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Builds the adapter once with this screen's row layout and afterwards only swaps its
     * playlist, restores the scroll position, then attempts the pending auto-play.
     */
    private void refreshAdapter() {
        if (null == recyclerView) return;
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69197));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Auto-play needs both the playlist and the service; when the service is not yet connected
        // the flags survive until onServiceConnected runs the same check.
        if (null != playlist && null != audioService) {
            if (autoPlayIndex >= 0) {
                final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped or paused on another playlist,
                // as in onServiceConnected.
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                // The explicit index is consumed after one attempt, whether or not playback
                // started.
                autoPlayIndex = -1;
            } else {
                if (autoPlayPending) {
                    final boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                        playTrack(0);
                    }
                }
            }
            // Cleared once both exist, so track 0 is attempted at most once.
            autoPlayPending = false;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Every service broadcast is ignored unless the service is playing this playlist, so another
     * screen's playback does not change this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Playing refreshes the title and time, restarting the once-a-second updater,
                    // shows pause and stops the blinking.
                    case Playing: {
                        // Resume the time updates
                        updateNowPlayingUi();
                        updateControls(true);
                        // Stop blinking the time
                        if (null != Radio69197.this.blinker && null != currentTimeView) {
                            Radio69197.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows play and starts blinking the time.
                    case Paused: {
                        // Update the controls
                        updateControls(false);
                        // Blink the time
                        if (null != Radio69197.this.blinker) {
                            Radio69197.this.blinker.start();
                        }
                        break;
                    }
                    // Stopped resets seek bar and time, shows play, stops blinking and blanks the
                    // title unless it shows the no_track message.
                    case Stopped: {
                        // The seek bar is looked up lazily because onStop nulls it.
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        // Reset the seekBar
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        // Reset the time in the view
                        setTimeText("0:00");
                        // Update the controls
                        updateControls(false);
                        // The view is forced visible because the blinker may stop on its hidden
                        // phase.
                        if (null != Radio69197.this.blinker && null != currentTimeView) {
                            Radio69197.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear the track title (but don't clear the "No Track" message)
                        if (null != Radio69197.this.statusText && !Radio69197.this.statusText.equals(getString(R.string.no_track))) {
                            // Example: title "Song" becomes empty, while the no_track text stays
                            // as it is.
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the seek bar and time to zero.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        // Stop blinking the time
                        if (null != Radio69197.this.blinker && null != currentTimeView) {
                            Radio69197.this.blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Reset the seekBar
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        // Reset the time in the view
                        setTimeText("0:00");
                        break;
                    }
                    default: {
                        // Ignore
                        break;
                    }
                }
                // Row states depend on playback state, so the list redraws after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekBar position and the current time textview
                if (null != seekBar) {
                    // A missing extra reads as 0; the position goes to the seek bar when present
                    // and always to the time text.
                    final int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    final String time = TimeFormat.format(position);
                    setTimeText(time);
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    String text = TimeFormat.format(position);
                    setTimeText(text);
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, new text blanks a title
                // that is not already no_track. Example: stopped with title "Song" and new text
                // "News" gives an empty title.
                if (null == nowPlaying || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (null != Radio69197.this.statusText && !Radio69197.this.statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a missing message leaves it
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                if (null != message) {
                    setTrackTitle(message);
                }
            }
        }
    }
    /**
     * Always returns the listening_to string, with an empty snippet for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String snippet = "";
        if (null != item) {
            // With a title, artist, album and year that are present follow in parentheses.
            // Examples: "Morning" with artist "A" and year "2001" gives "Morning (A, 2001)"; with
            // only album "Live" and year "2001" it gives "Morning (Live, 2001)"; with none of them
            // it stays "Morning".
            if (null != item.title && item.title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (null != artist && artist.length() > 0);
                final boolean haveAlbum = (null != album && album.length() > 0);
                final boolean haveYear = (null != year && year.length() > 0);
                snippet = item.title;
                if (haveArtist || haveAlbum || haveYear) {
                    StringBuilder snippetBuilder = new StringBuilder(snippet).append(" (");
                    if (haveArtist) {
                        snippetBuilder.append(artist);
                        if (haveAlbum) {
                            snippetBuilder.append(", ").append(album);
                        }
                        if (haveYear) {
                            snippetBuilder.append(", ").append(year);
                        }
                    } else if (haveAlbum) {
                        snippetBuilder.append(album);
                        if (haveYear) {
                            snippetBuilder.append(", ").append(year);
                        }
                    } else {
                        if (haveYear) {
                            snippetBuilder.append(year);
                        }
                    }
                    snippetBuilder.append(")");
                    snippet = snippetBuilder.toString();
                }
                // Remote items append their uri after a space.
                if (item.isRemote()) {
                    if (snippet.length() > 0) snippet += " ";
                    snippet += item.uri;
                }
            } else {
                // Without a title the snippet is the uri alone, or stays empty when the uri is
                // missing.
                if (null != item.uri && item.uri.length() > 0) {
                    snippet = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, snippet);
    }
    /**
     * Applies the manager's results: a loaded or expanded playlist replaces the current one and is
     * synced with the service, a missing file leads to an expand, and an expand error hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced: true when the service holds no
                // playlist or the same one as the old list, meaning the new list may be handed to
                // it.
                final boolean hasService = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat resets to OFF on every load, while shuffle keeps the stored preference.
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio69197_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    // The manager's static slot is read directly; nothing here copies it.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Syncing with the service first carries its current index and playback state
                    // into the new list before the adapter and the auto-play check read them.
                    refreshPlaylistAndService(playlist);
                    // A load can trigger the deferred auto-play inside refreshAdapter.
                    refreshAdapter();
                    // Save the loaded playlist
                    savePlaylist();
                    // If we were playing before restoring the playlist, restore the playlist to the services
                    if (hasService) {
                        // refreshPlaylistAndService may already have set it; this repeats the
                        // hand-over when hasService was true.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Update the UI
                    updateNowPlayingUi();
                    if (null != audioService) {
                        // A service paused on this playlist resumes the time blinking after the
                        // reload.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinker) blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Just expand the playlist
                refreshPlaylist();
            } else if ("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same sequence as a load, but without saving, UI refresh or blink check, and
                // followed by hiding the refresh progress.
                final boolean hasService = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio69197_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    refreshPlaylistAndService(playlist);
                    refreshAdapter();
                    // If we were playing before loading the playlist, restore the playlist to the services
                    if (hasService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the progress never stays stuck after an
                // expand.
                hideRefreshAction();
            } else if ("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.Radio69197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws on an unknown status; only ERROR_EXPANDING has an effect.
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch(stat) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    /**
     * Moves the service to newPlaylist while keeping its place: when the service holds a different
     * but same-identity list the current index is re-derived, and the service's playback state is
     * copied over; a service with another playlist keeps it.
     */
    private void refreshPlaylistAndService(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one.
            if (null != servicePlaylist) {
                Playlist.ensureInitialized();
                // The comparison is with the playlist field, which both callers have already set
                // to newPlaylist; when equal, the index step is skipped.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding a different playlist is left alone and does not receive
                    // this one.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The playlists are the same, but the active index needs refreshing
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item actually
                    // playing; otherwise the item is searched in the new list, first as an object
                    // and then by uri. Example: service index 3 while its item now sits at
                    // position 5 of the new list gives index 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (-1 == index) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Make sure any playback state is preserved
                newPlaylist.playbackState = audioService.getState();
            }
            // player type 3 is set alongside the playlist, as on every hand-over in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Reconciles each row's cache record with the files on disk and with playback, then redraws
     * the list if anything changed. It reads the owner's fields off the main thread, checks
     * isCancelled per item so onStop's cancel ends the loop early, and returns a Boolean for
     * onPostExecute.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; every field access goes through it.
         */
        Radio69197 owner;
        // Brings the cache states of the playlist items in line with the files and the playback state
        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and service are read once, so changes during the pass do not affect it.
            final Playlist list = owner.playlist;
            final AudioService playerService = owner.audioService;
            boolean changed = false;
            if (null != list && null != owner.audioCacheService) {
                // With caching disabled no file is checked, so fileExists stays false and
                // downloaded flags are cleared.
                final boolean enabled = CacheSettings.isCacheEnabled();
                // Only with auto-download enabled are QUEUED items started.
                final boolean queuing = CacheSettings.isAutoDownloadEnabled();
                // With a service the pass also updates play states; without one it only checks
                // files.
                if (null != playerService) {
                    final boolean isPlaying = list.isSamePlaylist(playerService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so isCurrent holds only for an item that isSameAs an
                    // empty item.
                    final AudioItem current = isPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                    final int size = list.size();
                    // Iterate over the items in the playlist, checking the cache for any data that needs to be updated
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked once per item.
                        if (isCancelled()) break;
                        final AudioItem item = list.getItem(i);
                        if (null == item) continue;
                        final String url = item.uri;
                        // isSameAs decides which row is the one playing.
                        final boolean isCurrent = item.isSameAs(current);
                        // Verify status for this url
                        if (owner.audioCacheService.containsItem(url)) {
                            // Fetched only after containsItem confirms a record exists for the
                            // uri.
                            final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                            // Check to see if the cache item has a downloaded flag set
                            if (cacheItem.downloaded) {
                                // Verify that the downloaded file is available
                                boolean fileExists = false;
                                // The flag is trusted only if caching is enabled, the record has a
                                // non-empty file name and that file exists.
                                if (enabled && null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                    // Get the file name for the audio item and verify that it exists
                                    String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                    File cacheFile = new File(filePath);
                                    fileExists = cacheFile.exists();
                                }
                                // If the downloaded file is not available, clear the downloaded flag
                                if (!fileExists) {
                                    // A downloaded flag whose file is gone is cleared.
                                    owner.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            // See if the cacheItem has a state of "Downloaded"
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Verify that the downloaded file is available
                                boolean fileExists = false;
                                if (enabled && null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                    // Get the file name for the audio item and verify that it exists
                                    String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(filePath);
                                    fileExists = f.exists();
                                }
                                // If the file still exists, set the "downloaded" flag,
                                // otherwise reset the state
                                if (fileExists) {
                                    // A DOWNLOADED state without the flag gains the flag when the
                                    // file exists and falls back to NONE otherwise; changed is set
                                    // in both cases.
                                    owner.audioCacheService.setDownloaded(url, true);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is read from the record fetched before the updates above.
                            final CacheItem.CacheState state = cacheItem.state;
                            // QUEUED items start downloading only when downloadable and not live.
                            if (queuing && state == CacheItem.CacheState.QUEUED) {
                                // Start the download
                                if (item.isDownloadable() && !item.type.isLiveStream()) owner.audioCacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                // This item is no longer being played
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                // A PLAYING or STREAMING record that is no longer the current
                                // playing row is marked STOPPED.
                                changed = true;
                            }
                        }
                        // See if we are playing or are paused
                        if (isPlaying && isCurrent) {
                            // The current row gets STREAMING or PLAYING from the service's
                            // streaming flag, or PAUSED; a stopped service leaves its record
                            // unchanged.
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (playerService.isPaused()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the two file checks run.
                    for (int i = 0, size = list.size(); i < size; ++i) {
                        if (isCancelled()) break;
                        // Get the item
                        AudioItem item = list.getItem(i);
                        if (null == item) continue;
                        final String url = item.uri;
                        // Verify status for this url
                        if (!owner.audioCacheService.containsItem(url)) continue;
                        // Reached only for uris with a cache record.
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        // Check to see if the cache item has a downloaded flag set
                        if (cacheItem.downloaded) {
                            // Verify that the downloaded file is available
                            boolean fileExists = false;
                            if (enabled && null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                // Get the file name for the audio item and verify that it exists
                                String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                File f = new File(filePath);
                                fileExists = f.exists();
                            }
                            // If the downloaded file is not available, reset the state
                            if (!fileExists) {
                                // The file does not exist, clear the downloaded state
                                owner.audioCacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        // See if the cacheItem has a state of "Downloaded" without the downloaded flag
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Verify that the downloaded file is available
                            boolean fileExists = false;
                            if (enabled && null != owner.audioCacheService && null != cacheItem.fileName && cacheItem.fileName.length() > 0) {
                                // Get the file name for the audio item and verify that it exists
                                String filePath = owner.audioCacheService.getFilePath(cacheItem.fileName);
                                File f = new File(filePath);
                                fileExists = f.exists();
                            }
                            // If the file still exists, set the "downloaded" flag,
                            // otherwise reset the state
                            if (fileExists) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                if (null != list) {
                    AudioCacheService service = owner.audioCacheService;
                }
            }

            // Boxed into a Boolean because the raw AsyncTask returns Object.
            final Boolean result = changed;
            return result;
        }
        /**
         * onPostExecute runs on the main thread, where the adapter may be redrawn.
         */
        @Override
        protected void onPostExecute(Object result) {
            final Boolean changed = (Boolean)result;
            // Redraws only when the pass changed something, was not cancelled and the list still
            // exists.
            if (!isCancelled() && changed && null != owner.recyclerView) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled() {
        }
    }
}
