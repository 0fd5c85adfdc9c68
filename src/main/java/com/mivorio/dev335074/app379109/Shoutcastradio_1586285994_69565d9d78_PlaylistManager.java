/*
 * Runs playlist loading, expansion and saving as queued background work, keeping the last loaded
 * or expanded playlist in a static field that other classes read and replace through
 * getCurrentPlaylist and setCurrentPlaylist. Each step writes a PlaylistStatus both to a volatile
 * field and to private SharedPreferences, so static helpers such as isBusyLoading can query
 * progress from any ContextWrapper. Results go out as local broadcasts, and AudioService is told
 * directly when a playlist is loaded or expanded. A CANCEL intent is acted on in onStartCommand,
 * so it can flag a load or expansion that onHandleIntent is still running.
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

/**
 * As an IntentService it handles one intent at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance, while onStartCommand and onDestroy run on the main
 * thread.
 */
public class Shoutcastradio_1586285994_69565d9d78_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process; LOAD and EXPAND replace it only on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Mirrors the value setStatus last wrote to preferences; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are kept in fields so onStartCommand and onDestroy, on the main
     * thread, can mark them cancelled while the worker thread uses them; volatile makes each new
     * reference visible across threads.
     */
    private volatile Playlist.PlaylistLoader fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent, and checked by LOAD after loading and by EXPAND before
     * building.
     */
    private volatile boolean cancelled = false;

    public Shoutcastradio_1586285994_69565d9d78_PlaylistManager() {
        super("Shoutcastradio_1586285994_69565d9d78_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1586285994_69565d9d78_PlaylistManager.class);
        result.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns the playlist with status FRESH only when the loader neither failed nor was cancelled
     * and the saved copy is young enough. STALE, NOT_FOUND and ERROR_LOADING return null with that
     * status, while a failed or cancelled loader returns null and leaves the status untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long loadedTime = 0;
        Playlist.PlaylistLoader PlaylistLoader = new Playlist.PlaylistLoader();
        this.fileLoader = PlaylistLoader;
        if (PlaylistLoader == null) {
            return null;
        }
        try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            loadedTime = System.currentTimeMillis();
            this.fileLoader.load(this, filename);
            if (this.fileLoader.isCancelled() || this.fileLoader.isFailed()) {
                return null;
            }
            // Turns the start time into the playlist's age: a start of 10,000 and a timestamp of
            // 4,000 give 6,000, which is STALE with maxAge 5,000 and accepted with maxAge 0.
            loadedTime = loadedTime - this.fileLoader.timestamp;
            // A positive maxAge rejects playlists older than that (or with a timestamp in the future)
            if (maxAge <= 0 || loadedTime >= 0 && loadedTime <= maxAge) {
                Playlist playlist = this.fileLoader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            // Reached for FileNotFoundException, which is caught ahead of the general IOException
            // handler because it is a subclass; that order yields NOT_FOUND instead of
            // ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the persisted status rather than the field, so callers outside this service see the
     * last state written.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // Missing preferences or a missing key give UNKNOWN; a stored string that is not an enum
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager", Context.MODE_PRIVATE);
        if (sp == null || !sp.contains("STATUS")) {
            return result;
        }
        return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Every action and broadcast name used in this service begins with this string.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it moves through SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
     * ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        Playlist.PlaylistLoader PlaylistLoader = new Playlist.PlaylistLoader(playlist);
        // Storing the save loader in fileLoader lets a CANCEL intent mark it cancelled, while
        // onDestroy leaves it alone as long as the status is SAVING.
        this.fileLoader = PlaylistLoader;
        if (PlaylistLoader == null) {
            return;
        }
        try {
            this.fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is committed to preferences before returning, so a later getStatus call reads
     * the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status current at the time of the call, so every caller sets the failure status
     * first; filename and playlistId are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper ctx) {
        // An expansion run with SAVE_AFTER_EXPANDING ends by calling savePlaylist, and EXPANDING
        // is counted here as busy saving as well as busy loading above.
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled, but not while the status is SAVING, so a save in
        // progress is left to finish.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            String filename;
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.LOAD".equals(action)) {
                // LOAD sets LOADING before the filename is checked, so a missing filename passes
                // through LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                // A missing extra gives a limit of 86400000 ms, that is 24 hours.
                long maxAge = intent.getLongExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is tested before the result, so a cancelled run reports
                // CANCELLED_LOADING even if a playlist was returned.
                if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (p != null) {
                    if (p != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The loaded playlist becomes the shared current playlist, and
                        // AudioService is told before the PLAYLIST_LOADED broadcast goes out.
                        currentPlaylist = p;
                        AudioService.onPlaylistLoaded(p);
                        broadcast.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", p.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    return;
                } else {
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory("android.intent.category.DEFAULT");
                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    intentNotLoaded.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", this.status.name());
                    intentNotLoaded.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intentNotLoaded);
                    return;
                }
            } else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.EXPAND".equals(action)) {
                String filename2;
                boolean save;
                // EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING and a
                // broadcast that names neither file nor playlist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the error broadcasts below name the playlist that was being
                // expanded.
                String previousId = originalPlaylist.id;
                Playlist result = null;
                // Each of the four string-array resource ids defaults to 0 when absent; the arrays
                // are passed to addTracks in this order.
                int filesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                // A null filename passes this test because only the empty string is excluded;
                // savePlaylist then rejects it with ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    save = true;
                } else {
                    save = false;
                }
                // A cancel that arrived before this point stops the expansion before any resource
                // is read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    filename2 = filename;
                    return;
                } else if (originalPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the original playlist's id and title and is
                        // stored in the field, so a CANCEL or onDestroy can cancel it while tracks
                        // are added.
                        this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (this.expander != null) {
                            String[] filenames = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] types = res.getStringArray(typesResId);
                            result = this.expander.addTracks(filenames, titles, descriptions, types).build();
                        }
                    }
                    filename2 = filename;
                } else {
                    filename2 = filename;
                }
                // A cancelled expander leads to CANCELLED_EXPANDING at the end; otherwise a null
                // result gives ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist, and this happens before
                        // currentPlaylist is replaced by the result.
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent broadcastExpanded = new Intent();
                            broadcastExpanded.setAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastExpanded.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = result;
                            broadcastExpanded.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            this.broadcastManager.sendBroadcast(broadcastExpanded);
                        }
                        // Saving comes after the EXPANDED broadcast, so the stored status moves on
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, filename2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, previousId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, previousId);
                return;
            } else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE stores whatever currentPlaylist holds when this intent is reached, which an
                // earlier queued LOAD or EXPAND may have replaced.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME"));
                return;
            } else {
                "com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives and before it is queued, so a CANCEL reaches
     * work already in progress instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag, the loader state and the expander are all marked before stopSelf,
                // which leads to onDestroy.
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
