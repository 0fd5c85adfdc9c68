/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome to the app through local broadcasts. onHandleIntent picks a path by action, and each
 * path records its progress with setStatus, which updates the status field and persists it to
 * shared preferences so other components can read it through getStatus and the is* helpers. A
 * successful load or expansion replaces the static currentPlaylist, and later expand and save
 * requests read that same field, so one of those two paths or setPlaylist must supply a playlist
 * first. Cancellation arrives through onStartCommand on the main thread, which raises the volatile
 * cancelled flag and cancels the current loader and expander; the worker thread checks these after
 * each long step.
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

public class Shoutcastradio_1588497780_58219ddb2b_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of this service and survives the service being
     * destroyed and recreated within the same process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Raised only by a CANCEL intent in onStartCommand and read by the load and expand paths.
     */
    private volatile boolean cancelled;
    
    public Shoutcastradio_1588497780_58219ddb2b_PlaylistManager() {
        super("Shoutcastradio_1588497780_58219ddb2b_PlaylistManager");
        // Only the field starts as UNKNOWN; nothing is persisted until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds an explicit start intent whose action equals getPrefix() plus "action.LOAD". The
     * maximum age of 0 switches off the staleness check in loadPlaylist, because only positive
     * ages are enforced there.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.action.LOAD", null, context, Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only on the fresh path. It returns null when the loader is cancelled or
     * failed, when the playlist is stale, when the file is missing, or on an I/O error; only the
     * last three set a status here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the moment the request
                // began, not from when the load finished.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return null;
                }
                // Example: with maxAgeMillis 86400000 and a timestamp two days before the request,
                // age is 172800000, which exceeds the limit, so the status becomes STALE and null
                // is returned.
                final long age = currentTimeMillis - this.loader.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else {
                    playlist = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Reads the persisted status rather than the field, so any component holding a context can
     * query it without a service instance. Enum.valueOf throws if the stored string is not a
     * constant name; setStatus only ever writes names.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus valueOf = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            valueOf = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return valueOf;
    }
    
    /**
     * Every action and broadcast name is built by appending a suffix to this prefix, for example
     * "broadcast.PLAYLIST_SAVED".
     */
    public static String getPrefix() {
        return "com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.";
    }
    
    static void setPlaylist(final Playlist playlist) {
        Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * the loader with one that wraps the playlist, saves, and broadcasts PLAYLIST_SAVED. onDestroy
     * leaves this loader alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, (String)null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final String savedFilename = filename;
            final Intent intent = new Intent();
            intent.setAction(String.valueOf(getPrefix()) + "broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", savedFilename);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.sendError(filename, (String)null);
        }
    }
    
    /**
     * Always includes the current status name, so callers set the failure status first. The
     * filename and playlist id extras are added only when non-null, so receivers must treat them
     * as optional.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(String.valueOf(getPrefix()) + "broadcast.ERROR");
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
    
    static Playlist getPlaylist() {
        return Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist;
    }
    
    /**
     * commit, unlike apply, writes synchronously before returning, so the persisted value is on
     * disk by the time the following broadcast goes out.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final PlaylistStatus playlistStatus = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, since an expansion may end with a save.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancels the loader only when no save is running, so a playlist being written is not cut
        // off when the service stops.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((String.valueOf(getPrefix()) + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String stringExtra = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0, which disables the age check.
                final long longExtra = intent.getLongExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.sendError(stringExtra, (String)null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(stringExtra, longExtra);
                // The check runs after loading because a CANCEL may arrive on the main thread
                // mid-load. Any cancellation signal discards even a successfully loaded playlist
                // and reports CANCELLED_LOADING.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.sendError(stringExtra, (String)null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(String.valueOf(getPrefix()) + "broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced only on this success path, so failed loads
                        // keep the previous playlist.
                        Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", stringExtra);
                        loadedIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported failure without
                // throwing.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(String.valueOf(getPrefix()) + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            else if ((String.valueOf(getPrefix()) + "action.EXPAND").equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works only on the playlist already held in currentPlaylist.
                final Playlist source = Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist;
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError((String)null, (String)null);
                    return;
                }
                final String playlistId = source.id;
                // The four resource ids default to 0, which matches no resource, so callers must
                // supply all of them or getStringArray will throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String stringExtra2 = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
                // Only an empty string is excluded here; a null filename passes this check, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError((String)null, source.id);
                    expanded = null;
                    return;
                }
                else {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander copies the source's id, title, author, image URL and album,
                        // then takes its tracks from the four resource arrays.
                        this.expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.author = source.author;
                            playlistExpander.imageUrl = source.imageUrl;
                            playlistExpander.album = source.album;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expanded = null;
                        }
                    }
                    else {
                        expanded = null;
                    }
                }
                // The expander may be cancelled from the main thread while addTracks or build
                // runs, so a cancelled result is dropped even if build returned one.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.sendError((String)null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(String.valueOf(getPrefix()) + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist = expanded;
                        expandedIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding) {
                        // Status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING,
                        // and listeners get the expanded broadcast before the save result.
                        this.savePlaylist(expanded, stringExtra2);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.sendError((String)null, playlistId);
                }
                return;
            }
            else {
                if ((String.valueOf(getPrefix()) + "action.SAVE").equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves the shared currentPlaylist; a null playlist or missing filename ends
                    // in ERROR_SAVING with an error broadcast.
                    this.savePlaylist(Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME"));
                    return;
                }
                if ((String.valueOf(getPrefix()) + "action.CANCEL").equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
        // instead of waiting behind the request in progress. The intent still reaches super and is
        // queued, and onHandleIntent ignores it later.
        if (intent != null && (String.valueOf(getPrefix()) + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
