package com.mivorio.dev335074.app379109;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and reports the results through
 * local broadcasts.
 */
public class Radio81989_PlaylistManager extends IntentService {
    // Local broadcast action names
    private static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Intent actions handled by the service
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Intent extras
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Loader and Expander
    private volatile Playlist.PlaylistLoader loader;
    /**
     * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
     * thread; these fields are volatile so each side sees the other's writes.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // SharedPreferences
    private static final String SHARED_PREFS =
            getActionPrefix().substring(0, getActionPrefix().length() - 1);
    /**
     * SHARED_PREFS above is the action prefix minus its trailing dot, used as the preferences file
     * name.
     */
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    // App level "database"
    private static Playlist currentPlaylist;

    /**
     * Create an Intent to load a playlist.
     *
     * @param context
     * @param filename
     * @return
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Radio81989_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check; without this extra onHandleIntent would apply a limit of one
        // day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load a playlist from the cached file.
     *
     * If {@code maxCacheAge} is positive and the cached file is older than that (or its time
     * lies in the future), the status is set to STALE and {@code null} is returned.
     *
     * @param filename Filename of the cached playlist
     * @param maxCacheAge Maximum age of the cached file in milliseconds, 0 for no limit
     * @return {@code Playlist} read from the file, or {@code null}.
     */
    private Playlist loadPlaylist(String filename, long maxCacheAge) {
        Playlist playlist = null;

        // set the loader object
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            // read the playlist from the local file
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or error the status is left as the caller set it.
            if (loader.isCancelled() || loader.isFailed()) {
                return null;
            }

            // Get age of playlist to check validity of cache
            long age = timeNow - loader.timestamp;
            if (maxCacheAge > 0 && (age < 0 || age > maxCacheAge)) {
                // A stale file is not decoded, so null is returned and the caller broadcasts
                // NOT_LOADED with status STALE.
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Read the current status of the playlist loading/expanding/saving process.
     *
     * @param context
     * @return {@code PlaylistStatus} if found, {@code UNKNOWN} otherwise.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            String statusName = prefs.getString(SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks reading a status stored under the old
            // name.
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Return the prefix for intent actions and local broadcast action names.
     *
     * @return "com.mivorio.dev335074.app379109.Radio81989.PlaylistManager."
     */
    public static String getActionPrefix() {
        // Also the source of the preferences file name, so changing it loses any stored status.
        return "com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.";
    }

    /**
     * Retrieve the last loaded or expanded {@link Playlist}.
     *
     * @return {@link Playlist}
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the current {@link Playlist}.
     *
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the specified filename
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader while status is SAVING keeps onDestroy from cancelling the write.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;

            // Encode the playlist and save to the cache
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the current status of the loading, expanding, or saving process and writes status to
     * {@link android.content.SharedPreferences SharedPreferences}.
     * <p/>
     * <strong>Note:</strong> the status is committed synchronously so it can immediately be read
     * by other app components.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;
        putStatus(SHARED_PREFS_KEY_STATUS, status);
    }

    /**
     * Broadcast the {@link #ACTION_PLAYLIST_SAVED} local broadcast intent.
     *
     * @param filename local filename of cached playlist
     */
    private void broadcastSaved(String filename) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(ACTION_PLAYLIST_SAVED);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Called only through setStatus, which runs on the worker thread, so commit() blocks that
     * thread and not the UI.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the {@link #ACTION_ERROR} local broadcast intent with the current status.
     *
     * @param filename local filename of cached playlist, may be null
     * @param playlistID id of the playlist, may be null
     */
    private void broadcastError(String filename, String playlistID) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(ACTION_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current field, so callers must call setStatus before this.
        callbackIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            callbackIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Whether the playlist is expanding.
     *
     * @param context
     * @return {@code true} if status == EXPANDING in
     * {@link android.content.SharedPreferences SharedPreferences}.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist is loading or expanding.
     *
     * @param context
     * @return {@code true} if status == LOADING or status == EXPANDING in
     * {@link android.content.SharedPreferences SharedPreferences}.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the playlist is saving or expanding.
     *
     * @param context
     * @return {@code true} if status == SAVING or status == EXPANDING in
     * {@link android.content.SharedPreferences SharedPreferences}.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Radio81989_PlaylistManager() {
        super("Radio81989_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so broadcastManager is set for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (unless saving) and a running expansion.
     */
    @Override
    public void onDestroy() {
        // do not cancel or wait for file encoding
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        // The flags are set before super stops the worker looper; an onHandleIntent already
        // running still finishes and sees them.
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}. This
     * may be null if the service is being restarted after its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as on a restart after the process went away, does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always sends
                // 0.
                final long maxCacheAgeMillisecs =  intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

                // Load the playlist data from the filename
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxCacheAgeMillisecs);

                    // Bail if playlist is being cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Checked after loading, so a cancel that arrives mid-read ends as
                        // CANCELLED_LOADING even if a playlist was decoded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast whether the playlist was loaded
                if (playlist != null) {
                    if (playlist != null) {
                        // Construct and send the local broadcast
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_PLAYLIST_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the current playlist; a failure keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        callbackIntent.putExtra(EXTRA_FILENAME, filename);
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(callbackIntent);
                    }
                } else {
                    // Construct and send the local broadcast
                    Intent callbackIntent = new Intent();
                    callbackIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    callbackIntent.putExtra(EXTRA_STATUS, status.name());
                    callbackIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(callbackIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a load or setCurrentPlaylist must
                // come first.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = playlist.id;
                // All four resource ids are required: a missing extra gives 0, which is not a
                // valid resource id, so getStringArray would throw Resources.NotFoundException.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then ends with ERROR_SAVING.
                final boolean savePlaylist =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // check to see that playlist loading hasn't been cancelled
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander per request, so a cancel from onStartCommand reaches
                            // the one in progress.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {

                                // Expand the playlist's tracks from the resource arrays
                                String[] filesArray = res.getStringArray(filesResID);
                                String[] titlesArray = res.getStringArray(titlesResID);
                                String[] descriptionsArray = res.getStringArray(descriptionsResID);
                                String[] trackTypesArray = res.getStringArray(trackTypesResID);
                                // Metadata that does not come from the resource arrays is copied
                                // from the source playlist.
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expandedPlaylist =
                                        expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                                .build();
                            }
                        }
                    }
                }

                // Broadcast the result of the expansion
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Construct and send the local broadcast
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes current, so a later ACTION_SAVE writes it.
                        currentPlaylist = expandedPlaylist;
                        callbackIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(callbackIntent);
                    }

                    // save the expanded playlist to its file
                    if (savePlaylist) {
                        // Runs after the EXPANDED broadcast, so receivers get EXPANDED before
                        // SAVED or ERROR.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Does not get processed here. To cancel, cancelled is set in
                // onStartCommand before processing of the commands in this Intent.
            }
        }
    }

    /**
     * Called every time a client starts the service by calling {@link Context#startService}.
     * <p/>
     * On the {@link #ACTION_CANCEL} action, cancels loading and expanding and stops the service.
     *
     * @param intent
     * @param flags
     * @param startId A unique integer representing this specific request to start.
     * @see android.app.Service#onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so
                // cancellation reaches work already running instead of waiting behind it.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id does not wait for the latest start request.
                stopSelf();
            }
        }
        // super still queues the cancel intent; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
