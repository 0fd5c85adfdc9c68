/*
 * Runs playlist work on the IntentService worker thread: each queued intent loads a stored
 * playlist, adds tracks from string-array resources to the loaded one, or saves it, and the
 * outcome goes out as local broadcasts. Each load, expand and save step records a PlaylistStatus
 * in a volatile field and in SharedPreferences, so the static readStatus and is-checks report
 * progress from any context without a reference to the service. The latest loaded or expanded
 * playlist lives in a static field. Cancel requests skip the queue in onStartCommand and flag the
 * loader or expander, which onHandleIntent checks to report a cancelled outcome.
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

public class Radio69557_PlaylistManager extends IntentService {

    /**
     * Common prefix of the action and broadcast names in this class; each adds "action." or
     * "broadcast." after it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.";
    }

    private static final String ACTION_LOAD = "com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.SAVE";

    /**
     * Builds an explicit LOAD intent for this service class; setting the age extra here overrides
     * the one-day default that onHandleIntent would otherwise apply.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio69557_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0); /* No maximum age: the stored copy is used however old it is */
        return intent;
    }

    /**
     * Reads the status last committed by setStatus, so any component with a context can poll
     * progress; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * Set in onCreate; every broadcast helper uses it, so they work only once the service has been
     * created.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy mark these cancelled on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance; replaced by a successful LOAD or
     * EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;

    /**
     * Returns the playlist read from filename, or null when it is stale, missing, unreadable,
     * cancelled or failed, with the status telling which; a cancelled or failed loader with no
     * exception leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The clock is read before loading, so time spent loading does not count toward
            // staleness.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long staleness = timeNow - loader.timestamp;
                // Example with the one-day default 86400000: a file stamped 90000000 ms before now
                // gives staleness 90000000, above the limit, so STALE and null; a timestamp in the
                // future gives a negative staleness and is also stale.
                if (maxAgeMillis > 0 && (staleness < 0 || staleness > maxAgeMillis)) {
                    /* Loaded playlist is stale */
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores the playlist in the static
                // field and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING also keeps onDestroy from cancelling this loader, so a save in progress is
            // not cut short.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Commits synchronously, so readStatus in another component sees the new status before the
     * next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Expanding counts as loading too, so callers see one busy state across both steps.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus ps = readStatus(contextWrapper);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    /**
     * Carries the current status name so receivers can tell stale, missing, cancelled and failed
     * cases apart; filename and playlist id are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(local);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent local = new Intent();
        local.setAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(local);
    }

    public Radio69557_PlaylistManager() {
        super("Radio69557_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, while a pending or running load, and any pending or
        // running expansion, is cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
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
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // This local variable shadows the static field; the field is only updated, through
                // the class name, in the success branch below.
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the null result, so a cancelled load reports
                // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    Intent local = new Intent();
                    local.setAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status left by loadPlaylist, such as STALE or NOT_FOUND, tells receivers
                    // why nothing was loaded.
                    local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
                    local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(local);
                } else {
                    if (loadedPlaylist != null) {
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio69557_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
                        local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        broadcaster.sendBroadcast(local);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist, expandedPlaylist;
                // Reads the static field, so expanding needs an earlier successful LOAD or EXPAND
                // in this process.
                originalPlaylist = loadedPlaylist;
                expandedPlaylist = null;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId = originalPlaylist.id;
                int filesId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                boolean savePlaylist = false;
                // A null filename passes this test, so saving can still be requested and then ends
                // in ERROR_SAVING inside savePlaylist.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expanded playlist keeps the original's id and title; the string
                        // arrays from the four resource ids go to addTracks in one call.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (expander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;
                            files = res.getStringArray(filesId);
                            titles = res.getStringArray(titlesId);
                            descriptions = res.getStringArray(descriptionsId);
                            trackTypes = res.getStringArray(trackTypesId);
                            Playlist.PlaylistExpander currentExpander = expander;
                            expandedPlaylist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during the build wins over a built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; the static field is replaced by it only below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        local.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(local);
                    }
                    // The save runs only after the expanded playlist has replaced the static field
                    // and been broadcast, and its status overwrites EXPANDED.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; with nothing loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, whose onDestroy also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
