/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and each PlaylistStatus is recorded both in a
 * volatile field and in private SharedPreferences. A static playlist reference links the steps: a
 * successful load or expand replaces it, and save and expand read it, so those two need a playlist
 * that was loaded, expanded or set through setCurrentPlaylist. Cancel requests are acted on in
 * onStartCommand on the main thread, marking the current loader and expander cancelled while the
 * worker may still be using them. Static helpers read the persisted status, so any ContextWrapper
 * can check whether the service is busy.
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

public class Radio162169_PlaylistManager extends IntentService {
    /**
     * Action names and extra names use different prefixes, so extras must be built with the EXTRA
     * constants below and never with ACTION_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev335074.app379109.Radio162169.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev335074.app379109.PlaylistManager.extra.";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * These plain keys are suffixes for the prefixed extra names below, and STATUS_KEY is also the
     * SharedPreferences key under which setStatus stores the status name.
     */
    static final String STATUS_KEY = "STATUS";
    static final String PLAYLIST_ID_KEY = "PLAYLIST_ID";
    static final String FILENAME_KEY = "FILENAME";
    static final String FILES_RES_ID_KEY = "FILES_RES_ID";
    static final String TITLES_RES_ID_KEY = "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_KEY = "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_KEY = "TRACK_TYPES_RES_ID";
    static final String MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
    private static final String FILENAME_EXTRA = EXTRA_PREFIX + FILENAME_KEY;
    private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + FILES_RES_ID_KEY;
    private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + TITLES_RES_ID_KEY;
    private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + DESCRIPTIONS_RES_ID_KEY;
    private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + TRACK_TYPES_RES_ID_KEY;
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = EXTRA_PREFIX + STATUS_KEY;
    private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + PLAYLIST_ID_KEY;
    private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + MAX_AGE_MILLISECS;
    static final long ONE_DAY_MILLISECS = 86400000; // 24 * 60 * 60 * 1000
    /**
     * Set in onCreate, which the service lifecycle runs before any onHandleIntent, so every
     * broadcast method can rely on it.
     */
    private LocalBroadcastManager lbm;
    /**
     * These fields are volatile because the worker thread and the main thread both use them: the
     * worker writes status, store and expander, and onStartCommand and onDestroy read them or set
     * cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * A new loader is made for each load and each save; onStartCommand and onDestroy cancel
     * whichever one is current.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a readable save file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistLoadFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio162169_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistLoadFileName);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }
    
    /**
     *  Loads an existing playlist from disk from the supplied file name.
     */
    private Playlist loadPlaylist(String playlistSaveFileName, long maxAgeMillis) {
        Playlist p = null;
        long now;
        
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            long age;
            try {
                // The clock is read before loading, so age is measured from when the load started;
                // a saved timestamp later than now gives a negative age and also counts as stale.
                now = System.currentTimeMillis();
                store.load(this, playlistSaveFileName);
                // If the loader reports cancelled or failed, no status is set here and null is
                // returned; onHandleIntent then reports cancellation, or NOT_LOADED while the
                // status is still LOADING.
                if (!store.isCancelled() && !store.isFailed()) {
                    age = now - store.timestamp;
                    // A max age of 0 or less skips the check. Example: with the one-day default of
                    // 86400000 and a file saved 90000000 ms before now, age exceeds the limit, the
                    // status becomes STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Playlist exists but is stale - i.e. last saved too long ago.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        p = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent broadcasts it
                        // and makes it the static playlist.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // No saved playlist file to load.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Returns UNKNOWN when setStatus has never stored a status. valueOf throws
     * IllegalArgumentException if the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS_KEY)) {
                ps = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ps;
    }

    /**
     * Static and shared across service instances: setCurrentPlaylist and the loaded and expanded
     * broadcasts write it, and SAVE and EXPAND requests read it.
     */
    private static Playlist playlist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist p) {
        playlist = p;
    }

    /**
     * A null playlist, a null file name or an empty file name fails at once with ERROR_SAVING and
     * an error broadcast. Otherwise the status goes SAVING then SAVED, or goes to ERROR_SAVING if
     * the write throws IOException.
     */
    private void savePlaylist(Playlist playlistToSave, String fileToSaveTo)
    {
        if (playlistToSave == null || fileToSaveTo == null || fileToSaveTo.equals("")) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileToSaveTo, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the playlist to save. onDestroy leaves it running while
            // the status is SAVING.
            store = new Playlist.PlaylistLoader(playlistToSave);
            try {
                if (store != null) {
                    store.save(this, fileToSaveTo);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileToSaveTo);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileToSaveTo, null);
            }
        }
    }
    
    /**
     * Every status change goes through here, so the field reported by broadcasts and the value
     * read by the static helpers stay equal.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        storeStatus(Radio162169_PlaylistManager.STATUS_KEY, newStatus);
    }
    
    /**
     * The saved broadcast carries only the file name, not the status.
     */
    private void broadcastPlaylistSaved(String savedFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Radio162169_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Radio162169_PlaylistManager.FILENAME_EXTRA, savedFileName);
        lbm.sendBroadcast(broadcastIntent);
    }
    
    /**
     * commit writes synchronously, so the status is stored before the caller goes on to broadcast.
     */
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, playlistStatus.name());
                spEditor.commit();
            }
        }
    }
    
    /**
     *  Broadcasts the current status as an error, with the file name and playlist id if given.
     */
    private void broadcastError(String savedFileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, because the broadcast reports whatever status holds when
        // it is built.
        broadcastIntent.putExtra(Radio162169_PlaylistManager.STATUS_EXTRA, status.name());
        if (savedFileName != null) {
            broadcastIntent.putExtra(Radio162169_PlaylistManager.FILENAME_EXTRA, savedFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Radio162169_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
        }
        lbm.sendBroadcast(broadcastIntent);
    }
    
    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     *  The service can become busy expanding a loaded playlist.
     *  @return true if expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (Radio162169_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    /**
     *  The service can become busy loading a save file or expanding a loaded playlist.
     *  @return true if either loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, which is the last value any instance wrote
        // through setStatus.
        PlaylistStatus status = Radio162169_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     *  The service can become busy saving or expanding.
     *  @return true if either saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Radio162169_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * IntentService takes this name for its worker thread.
     */
    public Radio162169_PlaylistManager() {
        super("Radio162169_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lbm = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone; a pending or running loader used for loading is
        // marked cancelled. A pending or running expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
    *  Handles the cancel action as soon as it arrives, before queued intents.
    *  Cancels loading and expanding and signals the cancelled state.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The loader and expander are marked from this thread while the worker may be inside
            // load or addTracks; the worker sees the cancelled flag at its next check.
            if (Radio162169_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and so is queued as well; onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles incoming intents.
     */
    @Override
    protected void onHandleIntent(Intent handleIntent) {
        
        if (handleIntent != null) {
            final String action = handleIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports busy for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String fileToLoad = handleIntent.getStringExtra(FILENAME_EXTRA);
                // An intent without this extra gets the one-day limit; createLoadIntent always
                // supplies 0.
                Long maxAgeMilliSecs = handleIntent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, ONE_DAY_MILLISECS);

                if (fileToLoad != null && !fileToLoad.equals("")) {
                    Playlist loadedPlaylist = loadPlaylist(fileToLoad, maxAgeMilliSecs);
                    // The three cancel signals are checked before the result, since a cancelled
                    // load also returns null.
                    if (cancelled || (store != null && store.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileToLoad, null);
                    }
                    else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(fileToLoad, loadedPlaylist);
                    }
                    else {
                        // Reached when the file was stale or could not be read; the broadcast
                        // carries the status set during the attempt, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastPlaylistNotLoaded(fileToLoad);
                    }
                } else {
                    // No file name given to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileToLoad, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static playlist; if none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = Radio162169_PlaylistManager.playlist;
                String fileToSaveTo = handleIntent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(playlistToSave, fileToSaveTo);
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = Radio162169_PlaylistManager.playlist;
                String expandedPlaylistId = null;
                Playlist expandedPlaylist = null;
                if (playlistToExpand != null) {
                    expandedPlaylistId = playlistToExpand.id;
                    Resources res;
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypeFile;
                    int filesId;
                    int titlesId;
                    int descriptionsId;
                    int trackTypesId;
                    boolean saveAfterExpanding;
                    String saveFilename;

                    // All four resource ids are required: a missing extra gives 0, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id with
                    // no array resource.
                    filesId = handleIntent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    titlesId = handleIntent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    descriptionsId = handleIntent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    trackTypesId = handleIntent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    saveFilename = handleIntent.getStringExtra(FILENAME_EXTRA);
                    // An empty file name turns the save off. A null name still reads the boolean
                    // extra, and a requested save then ends in ERROR_SAVING inside savePlaylist.
                    saveAfterExpanding = ("".equals(saveFilename) ? false : handleIntent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started ends the request here, before
                    // any expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            res = getResources();
                            if (res != null) {
                                expander 
                                = new Playlist.PlaylistExpander(
                                        playlistToExpand.id, 
                                        playlistToExpand.title
                                        );
                                if (expander != null) {
                                    filenames = res.getStringArray(filesId);
                                    titles = res.getStringArray(titlesId);
                                    descriptions = res.getStringArray(descriptionsId);
                                    trackTypeFile = res.getStringArray(trackTypesId);
                                    // The expanded playlist keeps the source playlist's id, title,
                                    // repeat mode and shuffle mode.
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypeFile).build();
                                }
                            }
                        }
                    }
                    // A cancel takes precedence over any playlist the expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist.
                        // broadcastPlaylistExpanded then replaces the static playlist with the
                        // expanded one.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // The save uses the expanded playlist, which the broadcast above has
                        // already made the static playlist.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedPlaylistId);
                    }
                } else {
                    // No playlist was loaded or set, so the error broadcast carries no playlist
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replacing the static playlist here means later SAVE and EXPAND requests use the
            // expanded version.
            playlist = expandedPlaylist;
            broadcastIntent.putExtra(Radio162169_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
            lbm.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loaded broadcast, this one carries the status, which tells STALE apart from
        // NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(Radio162169_PlaylistManager.STATUS_EXTRA, status.name());
        broadcastIntent.putExtra(Radio162169_PlaylistManager.FILENAME_EXTRA, fileName);
        lbm.sendBroadcast(broadcastIntent);
        
    }

    private void broadcastPlaylistLoaded(String savedFileName, Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is set before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            playlist = loadedPlaylist;
            broadcastIntent.putExtra(Radio162169_PlaylistManager.FILENAME_EXTRA, savedFileName);
            broadcastIntent.putExtra(Radio162169_PlaylistManager.PLAYLIST_ID_EXTRA, loadedPlaylist.id);
            lbm.sendBroadcast(broadcastIntent);
        }
    }
    
}
