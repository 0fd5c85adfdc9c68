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

/**     
* An {@link IntentService} subclass for loading, expanding and saving Playlist instances. In response to
 * {@link #ACTION_LOAD} intent(s), it loads a Playlist from internal storage and broadcasts an intent with the
 * action {@link #BROADCAST_PLAYLIST_LOADED}, carrying the filename and the playlist id.
* <p/> 
* If the specified file is not found in internal storage, is stale, or an error occurs while loading the file then
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} is broadcast instead. The method
 * {@link #readStatus(android.content.ContextWrapper)} can be called to determine the cause of the failure.
* <p/> 
* In response to {@link #ACTION_CANCEL} intent(s), it cancels any loading or expanding and stops itself.
*/ 
public class Radio162167_PlaylistManager extends IntentService {



    // region << Constants
    private static final String PREFS                       = "com.mivorio.dev335074.app379109.Radio162167.PlaylistManager";
    private static final String KEY_STATUS                  = "STATUS";

    private static final String PREFIX                      = PREFS + ".";
    /**
     * Every action and broadcast name starts with PREFIX, and getPrefix exposes it so callers
     * outside the class can build matching intent filters.
     */
    private static final String ACTION_LOAD                 = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND               = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE                 = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL               = PREFIX + "action.CANCEL";
    public static String getPrefix() {
        return PREFIX;
    }

    private static final String BROADCAST_PLAYLIST_LOADED   = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED    = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR             = PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use their own prefix rather than PREFIX. Senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_STATUS                = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME              = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms. This is computed as an int, which holds it without
     * overflow, and then widened to long. It only applies when a load intent carries no max-age
     * extra.
     */
    private static final long   DEFAULT_MAX_AGE_MILLISECS   = 24 * 3600 * 1000;                     // 24 hours
    // endregion

    // region << Private Fields
    private volatile            PlaylistStatus  status      = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance. getCurrentPlaylist and setCurrentPlaylist
     * share it, and ACTION_EXPAND and ACTION_SAVE work on whatever it holds.
     */
    private static Playlist                     currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent sets them on the worker thread.
     */
    private volatile            Playlist.PlaylistLoader  loader;
    private volatile            Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared, so after one cancel it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    // endregion


    /**
     * Creates a new Intent for the PlaylistManager to load a playlist with a given filename from
     * internal app storage. This does not start the PlaylistManager service.
     *
     * @param context the context requesting the starting of the PlaylistManager.
     * @param filename the filename of the playlist file to be loaded.
     * @return an Intent that can be used to start the service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio162167_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded
        // through this intent is never reported STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // region <<< Construction and Initialisation >>>

    public Radio162167_PlaylistManager() {
        super("Radio162167_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // endregion <<< Construction and Initialisation >>>


    /**
     * Cancel the loader unless a playlist is being saved. Call the expander's cancel method if
     * the expander is still active.
     */
    @Override
    public void onDestroy() {
        // While SAVING, this.loader is the loader writing the file (see savePlaylist), so its
        // state is left alone.
        if (this.status!= PlaylistStatus.SAVING) {
            if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Determine what to load, expand or save. <p>
     *     If asked to load a file by an {@link #ACTION_LOAD} intent, then attempt to load
     *     the playlist file. If the playlist is loaded successfully, broadcast an intent with
     *     an action {@link #BROADCAST_PLAYLIST_LOADED}; if not then broadcast an
     *     intent with {@link #BROADCAST_PLAYLIST_NOT_LOADED}
     *     <p>
     *     If asked to save a file by an {@link #ACTION_SAVE} intent, then attempt to
     *     save the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            //--- Loading ---//
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work so readStatus and the summary methods
                // see LOADING while the load runs.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename is rejected before any file access. The error broadcast
                // then carries only the status, because broadcastError skips a null filename.
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);

                    // A cancel can arrive on the main thread while loadPlaylist runs, so it is
                    // checked before the result is used. A cancelled load never replaces
                    // currentPlaylist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {
                        //--- Broadcast the playlist loaded event ---//
                        if (playlist != null) {

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a successful, uncancelled load replaces the shared playlist.
                            this.currentPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        }

                    } else {
                        //--- Report the status and filename back to the activity ---//
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: NOT_FOUND, STALE or
                        // ERROR_LOADING, or still LOADING when the loader reported failure without
                        // throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }

            //--- Expand Playlist ---//
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // 0 stands for an absent extra. Each of the four resource-id extras must be
                // supplied with a string-array id, since all four reach getStringArray.
                final int UNDEFINED_ID = 0;
                // Expansion always starts from the shared playlist, so a load must have succeeded
                // first. Otherwise ERROR_EXPANDING is broadcast with neither filename nor id.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    int playlistTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, UNDEFINED_ID);
                    int playlistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, UNDEFINED_ID);
                    int playlistDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, UNDEFINED_ID);
                    int playlistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, UNDEFINED_ID);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here. A null filename passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, basePlaylist.id);
                        return;

                    } else if (basePlaylist != null) {        //--- A basePlaylist exists ---//
                        Resources resources = this.getResources();

                        //--- Expand the basePlaylist ---//
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                            if (this.expander != null) {
                                //--- Get the arrays of playlist file paths, titles, descriptions & track types ---//
                                String[] playlistFiles = resources.getStringArray(playlistFilesId);
                                String[] playlistTitles = resources.getStringArray(playlistTitlesId);
                                String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsId);
                                String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesId);

                                //--- Add the basePlaylist information ---//
                                this.expander.description = basePlaylist.description;
                                this.expander.album = basePlaylist.album;
                                this.expander.author = basePlaylist.author;
                                this.expander.imageUrl = basePlaylist.imageUrl;
                                expandedPlaylist = this.expander.addTracks(
                                                        playlistFiles, playlistTitles, playlistDescriptions,
                                                        playlistTrackTypes).build();
                            }
                        }
                    }

                    //--- Check if the expander was cancelled ---//
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);

                        //--- Notify the audio service with the expanded playlist ---//
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //--- Now broadcast the playlist expanded intent ---//
                        if (expandedPlaylist != null) {

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on, later ACTION_SAVE and ACTION_EXPAND intents work on
                            // the expanded playlist.
                            this.currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs after the expanded broadcast, and savePlaylist sends its own
                        // saved or error broadcast.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            //--- Save Playlist ---//
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared playlist. A null playlist or a null or empty filename ends in
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, filename);

            //--- Cancel Playlist Loading, Expanding or Saving ---//
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.

            }
        }
    }

    /**
     * Attempts to load the playlist.
     * @param filename the name of the file to be loaded from internal app storage.
     * @param maxAgeMillisecs the maximum age of the file in ms. If positive and the file is older
     *                        than this age, the file is considered stale and is not
     *                        loaded.
     * @return if successful the loaded playlist, else null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader is made per call and kept in the field so onStartCommand and onDestroy can
        // cancel it.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                //--- Load the file and note when loading started ---//
                long loadingStarted = System.currentTimeMillis();
                this.loader.load(this, filename);

                //--- Continue only if loading was neither cancelled nor failed ---//
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Age is measured from when loading began. For example, a start of 1,000,000
                    // and a timestamp of 900,000 give 100,000 ms, which is fresh against the
                    // 86,400,000 ms default. A negative age, meaning a timestamp in the future,
                    // counts as stale, but only when the max age is positive.
                    long fileAge = loadingStarted - this.loader.timestamp;

                    //--- If the file is not too stale, build the playlist and pass it to the audio service ---//
                    if ((maxAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);

                    } else {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // The audio service only hears about fresh playlists, never stale or
                        // failed ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException fnfEx) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the IOException one or NOT_FOUND is never set.
                this.setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null when the load was cancelled, failed, stale, not found or hit an IO error; the
        // stored status says which.
        return playlist;
    }

    /**
     * Attempts to save the playlist and stores it in internal app storage.
     * @param filename the name of the file to save it under.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist to save. onDestroy leaves
            // it untouched while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;       //--- Because only if saved do we return ---//

                } catch (IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }

        //--- Report an error for all cases except when the save completed successfully ---//
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }


    /**
     * Handles cancel requests as soon as they arrive, before they are queued for the
     * worker thread: the loader and expander are cancelled and the service stops.
     * @param intent the starting intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is acted on here, on the main thread, because IntentService queues intents
            // and a queued cancel would only run after the current load or expand ended.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf without a start id stops the service even if other intents are still
                // queued.
                this.stopSelf();

            } else {
                return super.onStartCommand(intent, flags, startId);
            }
        }

        // A cancel intent also goes to super and so is queued; it reaches onHandleIntent, where
        // ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Sets the current playlist status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persisting every change lets other components query the state through readStatus without
        // binding to the service.
        writeStatus(KEY_STATUS, status);
    }

    /**
     * Broadcast intent indicating that a playlist has been saved.
     * @param filename the file the playlist was saved under.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the status before calling, since the broadcast carries the current
        // status name.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Writes the status to SharedPreferences under the given key.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;

        if ((prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE)) != null) {
            SharedPreferences.Editor prefsEditor;

            if ((prefsEditor = prefs.edit()) != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so the stored status is visible to readStatus once
                // setStatus returns.
                prefsEditor.commit();
            }
        }
    }


    /**
     * Reads the status from SharedPreferences.
     * @param contextWrapper the context from which to retrieve the Preferences.
     * @return the status if retrieved or UNKNOWN if not.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        if ((prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE)) != null) {
            if (prefs.contains(KEY_STATUS)) {
                // The stored string comes from status.name(), so renaming a PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException for values written
                // earlier.
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Helper method to return the currentPlaylist variable, set when a new playlist is loaded or
     * a loaded playlist is expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Helper method that sets the currentPlaylist variable.
     * @param playlist the playlist to set as the current one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /*
     * Summary methods.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Reflects only the last status written to preferences, not whether the service is
        // running.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines from the stored status whether a playlist is being expanded.
     *
     * @param contextWrapper the context from which to retrieve the Preferences.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
