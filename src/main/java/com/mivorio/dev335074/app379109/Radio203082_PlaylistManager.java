/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while onStartCommand handles CANCEL at once on the main thread by flagging the running loader or
 * expander. Each step records a PlaylistStatus both in the volatile field and in private
 * SharedPreferences, so the static readStatus helpers can report progress from any context.
 * Results go out as local broadcasts carrying the filename, the playlist id or the status name.
 * The static currentPlaylist is set when a load or expansion is broadcast, and it is the input for
 * EXPAND and SAVE, so it must be set before those actions can succeed.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio203082_PlaylistManager extends IntentService {
	/**
	 * Shared through static access: written by setCurrentPlaylist and by the loaded and expanded
	 * broadcast helpers, and read by EXPAND, SAVE and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread mark it cancelled while
	 * onHandleIntent uses it on the worker thread; it holds the loader for the latest load or
	 * save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so later requests handled by
	 * the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Radio203082_PlaylistManager() {
		super(Radio203082_PlaylistManager.class.getSimpleName());
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a readable saved playlist
	 * is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.LOAD", null, context, Radio203082_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null when the load is cancelled, failed, stale, missing or
	 * unreadable; the status records which case applied, except for cancel and fail, which leave
	 * it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long lastSaved = playlistStore.timestamp;
					long age = now - lastSaved;
					// A save time in the future also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Example: with maxAge 86,400,000 (the 24-hour default) and a save 25
						// hours ago, age is 90,000,000, so the playlist is rejected and the caller
						// broadcasts PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist here, before the PLAYLIST_LOADED
						// broadcast is sent and before currentPlaylist changes.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from a read error, so receivers of
				// PLAYLIST_NOT_LOADED can tell the two cases apart by the status extra.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN when nothing has been stored yet;
	 * it needs only a context, not a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	static public String getActionPrefix() {
		return "com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast helper sends through
		// it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a write in progress is not marked cancelled; a
		// loading one and any running expander are cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistStore != null)
			if (playlistStore.isPending() || playlistStore.isRunning())
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.LOAD".equals(action)) {
				// A missing max age extra falls back to 86,400,000 ms (24 hours), while intents
				// built by createLoadIntent carry 0.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first and wins even when a playlist was loaded, so a
					// cancelled request never broadcasts PLAYLIST_LOADED.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.EXPAND".equals(action)) {
				// Builds a new playlist from the current one plus four string-array resources
				// whose ids come from the extras; with no current playlist it fails at once with
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = getCurrentPlaylist();
				final String sourcePlaylistName;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterExpanding;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					sourcePlaylistName = sourcePlaylist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one does not, but savePlaylist
					// then rejects it with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL already seen by this instance ends the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						if (sourcePlaylist != null && getResources() != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								final String[] files = getResources().getStringArray(filesResId);
								final String[] titles = getResources().getStringArray(titlesResId);
								final String[] descriptions = getResources().getStringArray(descriptionsResId);
								final String[] trackTypes = getResources().getStringArray(trackTypesResId);
								expander.description = sourcePlaylist.description;
								expander.author = sourcePlaylist.author;
								expander.imageUrl = sourcePlaylist.imageUrl;
								// The four arrays are passed in matching order, one entry per
								// track; id, title, description, author and image are copied from
								// the source playlist.
								playlist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// A CANCEL that arrives through onStartCommand while tracks are being added is
					// detected here through the expander itself.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						// Saving comes after the EXPANDED broadcast, so listeners hear about the
						// expansion before the status moves on to SAVING and SAVED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.SAVE".equals(action)) {
				// Writes whatever currentPlaylist holds at this moment; a null playlist or
				// filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread rather than waiting in the worker queue behind the
			// request it has to stop; onHandleIntent and loadPlaylist check the flags it sets.
			if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still passed on, so it is also queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Checks its input first, then writes through a new loader that replaces playlistStore, so
	 * later cancel handling and onDestroy act on this save rather than on an earlier load.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Keeps the in-memory status, which the broadcast extras use, in step with the stored
		// status that readStatus reads.
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes before returning, so readStatus sees the new status before the
				// next step begins.
				ed.commit();
			}
		}
	}

	/**
	 * Sends the current status name so that a single ERROR action can cover every failure kind;
	 * the filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist changes only when a load result is actually broadcast.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Makes the expanded playlist the current one, so a later SAVE or EXPAND starts from
			// it.
			currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

}
