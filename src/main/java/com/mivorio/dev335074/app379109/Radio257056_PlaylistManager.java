package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * also caught in onStartCommand so it can act while another intent is still running. Every step
 * saves its status in shared preferences, where readStatus can see it from elsewhere.
 */
public class Radio257056_PlaylistManager extends IntentService {

    public static final String PLAYLIST_LOADED = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_LOAD = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. This is used when a load intent has no max age
     * extra. It fits in int arithmetic because it is below 2^31.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    public static final String PREFERENCES = "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager";
    private static final String PREFS_PLAYLIST_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This is static so the playlist outlives this service instance and is reachable through the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    public Radio257056_PlaylistManager() {
        super("Radio257056_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(Radio257056_PlaylistManager.ACTION_LOAD);
        i.setClass(context, Radio257056_PlaylistManager.class);
        i.putExtra(Radio257056_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        i.putExtra(Radio257056_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Static/class method to retrieve the most recently saved status.
     *
     * @param cw The ContextWrapper to be used by {@link android.content.Context#getSharedPreferences(String, int)}
     *           to retrieve the status.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // This stays UNKNOWN when no status was ever saved. valueOf throws
        // IllegalArgumentException if the stored string names no PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(Radio257056_PlaylistManager.PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(Radio257056_PlaylistManager.PREFS_PLAYLIST_STATUS))
                status = PlaylistStatus.valueOf(
                        prefs.getString(Radio257056_PlaylistManager.PREFS_PLAYLIST_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Returns the prefix used by the Radio257056_PlaylistManager to identify its actions and
     * broadcasted messages.
     *
     * @return the static {@link java.lang.String} constant string used as a prefix for all
     *         actions and broadcasted messages.
     */
    public static String getActionPrefix() {
        // This matches the prefix of the action and broadcast constants. The EXTRA_ constants use
        // a shorter prefix without "Radio257056.".
        return "com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.";
    }

    /**
     * Loads a playlist from a file in private storage.
     *
     * @param filename The filename (without path) of the file to load from.
     * @param maxAge The maximum acceptable age of the playlist, in milliseconds, past which
     *               it will not be considered acceptable, and <code>null</code> will be
     *               returned.
     * @return a {@link Playlist} object loaded from the named file.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Returns null when the load is cancelled, fails, finds a stale or missing file, or
        // throws. On cancel or failure no status is set here, so LOADING from onHandleIntent
        // remains.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the time now, as a baseline
                long now = System.currentTimeMillis();
                // Load the playlist from the caller-specifed filename
                loader.load(this, filename);
                // We might have been cancelled --if so, bail out
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Not cancelled, let's see how old it is
                    long age = now - loader.timestamp;
                    // A maxAge of 0 or less skips the age check. A negative age means the stored
                    // timestamp is after now. Example: with maxAge 86,400,000 and a file stamped
                    // 90,000,000 ms ago, the status is STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // We'll accept it, save the 'fresh' status, and assign it
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and builds PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Too old (or bad system time), return the stale status
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own status, apart from ERROR_LOADING. This catch must
                // stay before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Special playlist-status-aware method for saving an expanded playlist. Simply calls
     * {@link com.mivorio.dev335074.app379109.Playlist.PlaylistLoader#save(android.content.Context, String)} but sets
     * status parameters and broadcast messages.
     *
     * @param playlist The playlist to be saved.
     * @param filename The filename, without path, of the file to save the playlist into.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails before anything is written. The
        // filename passed on may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            // SAVING is recorded before the write, so onDestroy leaves this loader running instead
            // of cancelling it.
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a CANCEL or onDestroy during the save reaches
            // this saver.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Helper method to set and preserve the last-broadcast playlist status.
     *
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before it is persisted, because broadcastError reads the status from
        // the field.
        this.status = status;
        saveStatus(PREFS_PLAYLIST_STATUS, status);
    }

    /**
     * Broadcasts a message that the playlist was successfully saved to private storage.
     *
     * @param filename the playlist filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Radio257056_PlaylistManager.PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio257056_PlaylistManager.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Helper method to save the status in preferences.
     *
     * @param key The preferences key to save the status as.
     * @param status The playlist status to save.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // commit() writes synchronously. Callers run on the worker thread, and the status is
        // stored before any following intent is built.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts a playlist error status.
     *
     * @param filename The filename associated with the playlist being worked on, if any.
     * @param playlistId The playlist id, if any, associated with the error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio257056_PlaylistManager.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, not a parameter, so callers must call setStatus first.
        intent.putExtra(Radio257056_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Radio257056_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Radio257056_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Static method to query status to see if a {@link Playlist.PlaylistExpander} was
     * running.
     *
     * @param cw The {@link android.content.ContextWrapper} to be used by {@link #readStatus(android.content.ContextWrapper)} to determine if a {@link Playlist.PlaylistExpander} is active.
     * @return {@code true} if a playlist expander is active, {@code false} otherwise.
     */
    static boolean isExpanding(ContextWrapper cw) {
        // This reads the persisted status, so it reflects the last recorded step even when the
        // service is not running.
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method to query playlist status to see if a {@link Playlist.PlaylistLoader}
     * is running.
     *
     * @param cw The {@link android.content.ContextWrapper} to be used by {@link #readStatus(android.content.ContextWrapper)} to determine if a
     *           {@link Playlist.PlaylistLoader} is active.
     * @return {@code true} if a {@link Playlist.PlaylistLoader} is active,
     *         {@code false} otherwise.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, since every intent built below is passed to
        // it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a running or pending load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is saved before the filename is checked, so isLoading reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the max age is one day. createLoadIntent passes 0 to
                // turn the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This is checked after loading, so a cancel from any source gives
                // CANCELLED_LOADING even when a playlist was read.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // null covers stale, missing, unreadable or failed loads. The status extra tells
                // receivers which one happened.
                if (playlist == null) {
                    Intent bcast = new Intent();
                    bcast.setAction(PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_STATUS, status.name());
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bcast);
                    return;
                }
                if (playlist != null) {
                    Intent bcast = new Intent();
                    bcast.setAction(PLAYLIST_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only after a successful, uncancelled load.
                    Radio257056_PlaylistManager.currentPlaylist = playlist;
                    // Put the filename and the new playlist's id into the broadcast intent
                    bcast.putExtra(EXTRA_FILENAME, filename);
                    bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(bcast);
                }
            }
            else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from the last load or expand. With none, it ends
                // in ERROR_EXPANDING.
                Playlist playlist = Radio257056_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Ok, we can expand this playlist. Get the arrays and use them to expand the playlist
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than "". A null filename passes
                    // this test and then fails in savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so a CANCEL handled in
                            // onStartCommand can stop it during expand. The new playlist takes its
                            // metadata from the original.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.album = playlist.album;
                                expander.imageUrl = playlist.imageUrl;
                                // The expanded result replaces playlist.
                                playlist = expander.addTracks(files, titles, descs, types).build(); // Do the expansion
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }
                    // The caller might have cancelled the expansion before it was completed
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // swapped to it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent bcast = new Intent();
                            bcast.setAction(PLAYLIST_EXPANDED);
                            bcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio257056_PlaylistManager.currentPlaylist = playlist;
                            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bcast);
                        }
                        // The save runs after PLAYLIST_EXPANDED is built, so receivers can hear of
                        // the expansion before the file is written.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else
            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist. A null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL.equals(action)) {
                // No op
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread when the intent arrives, so a cancel takes
            // effect at once instead of waiting behind the current intent. cancelled is never
            // reset here, so a later load on this instance reports CANCELLED_LOADING.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // An in-progress loader needs to be told to stop
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    // An in-progress expander needs to be told to stop
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The intent still goes to super like any other, and onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
