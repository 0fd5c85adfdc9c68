/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus twice: in a
 * volatile field, which the error broadcasts read, and in private SharedPreferences, which the
 * static is* helpers read without a service instance. A successful load or expand replaces the
 * static currentPlaylist, and EXPAND and SAVE work on whatever it holds, so they need an earlier
 * LOAD or setCurrentPlaylist. A CANCEL intent is handled on the main thread in onStartCommand,
 * which flags the service and cancels the active loader or expander while queued work is still
 * running.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("javadoc")
public class Radio69200_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on PREFIX and extra keys on EXTRA_PREFIX. The two
     * strings differ, so receivers must use these constants rather than rebuild the keys.
     */
    private final static String PREFIX = "com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.";
    private final static String EXTRA_PREFIX = "com.mivorio.dev335074.app379109.PlaylistManager.";
    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";  

    /**
     * lastIndexOf('.') finds PREFIX's trailing dot, so the preferences file name is PREFIX without
     * its last character.
     */
    private static final String STATUS_PREFS_NAME = PREFIX.substring(0, PREFIX.lastIndexOf('.'));
    private static final String STATUS_KEY = "STATUS";
    /**
     * Used only when a LOAD intent has no max-age extra. createLoadIntent always passes 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = (long)(8.64e7); // 24 hours

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Last status passed to setStatus. sendErrorBroadcast and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the worker currently in use from
     * another thread. They persist across intents handled by the same instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist. It is written only after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    public Radio69200_PlaylistManager() {
        super("Radio69200_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness test, so any stored playlist is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69200_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load. The age is the time
     * taken before load() minus the loader's timestamp. Example: with maxAge 86,400,000 and a
     * timestamp 172,800,000 ms old, dLoaded exceeds maxAge, the status becomes STALE, and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long dLoaded;
                long dNow = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed loader sets no status here, so the status stays LOADING
                // and null is returned.
                if ( !loader.isCancelled() && !loader.isFailed()) {
                    dLoaded = (dNow - loader.timestamp);
                    // A negative age means the timestamp is later than now, and that is treated as
                    // stale as well. A maxAge of 0 or less skips this test entirely.
                    if (maxAgeMilliSecs > 0 && (dLoaded < 0 || dLoaded > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // checks for cancellation and sends its broadcast.
                        AudioService.onPlaylistLoaded(pl);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its catch must come first for a
                // missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING with an
     * error broadcast. Only a completed save reaches SAVED.
     */
    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    // Returning here keeps the success path from falling through to the error
                    // status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field serves broadcasts from this instance, and the preferences copy serves readStatus
     * callers elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. The stored string must match a
     * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String st = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(st);
            }
        }

        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    private void sendSavedBroadcast(String filename) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus sees the new value once
     * this returns.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(STATUS_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist-id extras are added only when non-null. Callers in this class pass
     * one of them or neither.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent bIntent;
        bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(bIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they reflect the last
     * status written by any instance, and no running service is needed.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this instance. It is ready before any intent is handled
        // because onHandleIntent runs only after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy(){ 
        // While the status is SAVING the loader is carrying out a save, so it is left alone.
        // Otherwise a pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // Cancel the loader
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;        
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expander
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist pl;
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename is validated, so readStatus reports LOADING for the
                // whole attempt.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The 24-hour default applies only when the extra is absent. An explicit 0
                // disables the age check.
                long d2wait = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else {
                    pl = loadPlaylist(filename, d2wait);
                }

                // This tells us if the load was cancelled
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel flag, a cancelled loader, or an expander left cancelled by an
                    // earlier EXPAND in this instance all produce CANCELLED_LOADING. This happens
                    // even when a playlist was loaded and AudioService notified, and
                    // currentPlaylist is then left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                if (pl != null) {
                    // success
                    if (pl != null) {
                        Intent bIntent = new Intent();
                        bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, before receivers see the loaded
                        // broadcast.
                        currentPlaylist = pl;
                        bIntent.putExtra(EXTRA_FILENAME, filename);
                        bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcaster.sendBroadcast(bIntent);
                    }
                } else {
                    // failed
                    Intent bIntent = new Intent();
                    bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING when the loader failed without throwing.
                    bIntent.putExtra(EXTRA_STATUS, status.name());
                    bIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist. If there is none, the branch at the
                // end reports ERROR_EXPANDING with no extras.
                pl = currentPlaylist;

                if (pl != null) {
                    // The id is captured before pl is replaced, so failure broadcasts name the
                    // playlist that expansion started from.
                    String id = pl.id;

                    // All four array ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving. A null filename still follows the
                    // extra, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false :intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This tells us if the load was cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, pl.id);
                        pl = null;
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackType = res.getStringArray(trackTypesResId);
                                // Author, image URL and description are copied so the built
                                // playlist keeps the original's metadata along with its id and
                                // title.
                                expander.author = pl.author;
                                expander.imageUrl = pl.imageUrl;
                                expander.description = pl.description;

                                pl = expander.addTracks(filenames, titles, descriptions, trackType).build();
                            } else {
                                pl = null;
                            }
                        } else {
                            pl = null;
                        }
                    }

                    // Cancellation wins over success, even when build() returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified and the status set before the broadcast, and
                        // currentPlaylist is replaced by the expanded playlist.
                        AudioService.onPlaylistExpanded(pl);
                        // Broadcast success
                        if (pl != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcaster.sendBroadcast(bIntent);
                        }
                        // The save runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    } else {
                        // Broadcast failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    // Broadcast failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist makes savePlaylist report ERROR_SAVING.
                pl = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches a running load or expand
     * before its own turn in the queue. super still queues the CANCEL intent, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This stops loading if still running
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf(); // Gets rid of this intentservice as soon as possible
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
