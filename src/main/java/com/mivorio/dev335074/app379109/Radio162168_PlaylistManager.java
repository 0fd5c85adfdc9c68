/*
 * Runs playlist load, expand and save jobs as queued intents on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader
 * and, if the data is fresh enough, stores the result in the static currentPlaylist. EXPAND builds
 * a new playlist from that current one plus four string-array resources, and can then chain into a
 * save. SAVE writes currentPlaylist to a named file. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, which the static is... helpers read back. A
 * CANCEL intent is acted on in onStartCommand, before it is queued, by flagging the running loader
 * or expander.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio162168_PlaylistManager extends IntentService {

    /**
     * Shared between the worker thread and the static accessors. onHandleIntent replaces it only
     * after a successful load or expand, and EXPAND and SAVE work on whatever it holds when they
     * start.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the instance the
     * worker thread created. The same field holds the loader used for saving.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Nothing here clears this flag, so once a CANCEL arrives it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The field feeds the STATUS_EXTRA of broadcasts, while the persisted copy is what loadStatus
     * and the static is... helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    /**
     * commit() writes synchronously, so the new status is stored before the next step or broadcast
     * runs.
     */
    private void saveStatus(String KEY, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(KEY, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it reports the last status written by any instance, even
     * after the service has stopped. It returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * For example, a persisted LOADING or EXPANDING gives true, and FRESH gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.";
    }

    static final String LOAD_ACTION = getActionPrefix() + "action.LOAD";
    static final String FILENAME_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String PLAYLIST_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_NOT_LOADED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ERROR_ACTION = getActionPrefix() + "broadcast.ERROR";
    static final String STATUS_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
    static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXPAND_ACTION = getActionPrefix() + "action.EXPAND";
    static final String FILES_RES_ID_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXPANDED_ACTION = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String SAVE_ACTION = getActionPrefix() + "action.SAVE";

    static final String CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio162168_PlaylistManager() {
        super("Radio162168_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Leaving the extra out instead
     * gives the 24-hour default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(Radio162168_PlaylistManager.LOAD_ACTION, null, context, Radio162168_PlaylistManager.class);
        intent.putExtra(Radio162168_PlaylistManager.FILENAME_EXTRA, fileName);
        intent.putExtra(Radio162168_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, on loader failure, on stale data, on a missing file and on an
     * IOException. Each case except cancel and failure sets its own status, and those two leave
     * the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load() so that age is measured from when the request began, not
                // from when reading finished.
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return playlist;
                }
                // Worked example: startTime 10,000 and timestamp 4,000 give an age of 6,000; with
                // maxAge 5,000 that is STALE. A timestamp later than startTime gives a negative
                // age, which also counts as stale.
                long age = startTime - playlistLoader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = playlistLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent stores currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null or empty file name or a null playlist is reported as ERROR_SAVING before anything is
     * written.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the saving loader in the shared field makes it visible to onDestroy and to
        // CANCEL.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this LocalBroadcastManager, so only receivers in this app's
        // process get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading if we were stopped
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // This is skipped while status is SAVING, because the same field holds the loader
            // doing a save.
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
         }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a CANCEL takes effect at once rather than
        // waiting behind the queued job. The intent is still passed to super, so it is queued and
        // later reaches the empty CANCEL branch of onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                // Cancel any running load or expansion
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio162168_PlaylistManager.LOAD_ACTION.equals(action)) {
                // Set first so that isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(Radio162168_PlaylistManager.FILENAME_EXTRA);
                // The 24-hour default is 86,400,000 ms.
                long maxAge = intent.getLongExtra(Radio162168_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 1000 * 60 * 60 * 24); // default to 24 hours
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Load the persisted playlist
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Checked before the null result, because a cancelled load also returns null
                    // and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // the user cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Tell listeners that the playlist could not be loaded
                        Intent playlistMissingIntent = new Intent();
                        playlistMissingIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        playlistMissingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader reported failure without
                        // throwing.
                        playlistMissingIntent.putExtra(STATUS_EXTRA, status.name());
                        playlistMissingIntent.putExtra(FILENAME_EXTRA, fileName);
                        broadcastManager.sendBroadcast(playlistMissingIntent);
                    } else {
                        // Notify anyone interested that we have loaded a playlist
                        Intent playlistLoadedIntent;
                        playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(FILENAME_EXTRA, fileName);
                        playlistLoadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (Radio162168_PlaylistManager.EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot, so a later setCurrentPlaylist does not change which playlist this
                // job expands.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlistToExpand.id;
                // The four resource ids default to 0. getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                final int filesResId = intent.getIntExtra(Radio162168_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                final int titlesResId = intent.getIntExtra(Radio162168_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                final int descriptionsResId = intent.getIntExtra(Radio162168_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                final int trackTypesResId = intent.getIntExtra(Radio162168_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                final String fileName = intent.getStringExtra(Radio162168_PlaylistManager.FILENAME_EXTRA);
                // A null file name passes the empty-string test. With SAVE_AFTER_EXPANDING true,
                // savePlaylist then reports ERROR_SAVING, while an empty name skips the save
                // entirely.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Radio162168_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Expand the current playlist with the tracks from the resource arrays
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation takes precedence even if build() returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus((PlaylistStatus.CANCELLED_EXPANDING));
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent playlistExpandedIntent;
                        playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(EXPANDED_ACTION);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see EXPANDED
                    // followed by PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (Radio162168_PlaylistManager.SAVE_ACTION.equals(action)) {
                // SAVE saves whatever currentPlaylist holds at this moment; savePlaylist sets
                // SAVING again unless its inputs are rejected.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = currentPlaylist;
                final String fileName = intent.getStringExtra(Radio162168_PlaylistManager.FILENAME_EXTRA);
                savePlaylist(playlistToSave, fileName);
            } else if (Radio162168_PlaylistManager.CANCEL_ACTION.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * The status extra is always present; the file name and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            errorIntent.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Carries only the file name, with no status or playlist id.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent saveIntent;
        saveIntent = new Intent();
        saveIntent.setAction(PLAYLIST_SAVED_ACTION);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(saveIntent);
    }
}
