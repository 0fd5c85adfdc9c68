/*
 * Runs playlist load, expand, save and cancel requests as queued intents on the IntentService
 * worker thread, one at a time, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so static
 * helpers such as isLoading can check progress from any context without binding to the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which expand and save then
 * read as their input, so a load must succeed before those actions have anything to work on.
 * Cancel intents are acted on in onStartCommand, outside the queue, by flagging the running loader
 * or expander.
 */
package com.mivorio.dev335074.app379109;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio258190_PlaylistManager extends IntentService {
	// PlaylistManager.
	// - loads and saves playlists in the background.
	// Use the static createLoadIntent method to create the intent to load a playlist:
	//     Intent loadIntent = Radio258190_PlaylistManager.createLoadIntent(this, "my_playlist.m3u");
	//     startService(loadIntent);
	//
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy its name
	 * into EXTRA_STATUS, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change the loader's
	 * state while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set to true only by an ACTION_CANCEL intent; onHandleIntent checks it after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	public Radio258190_PlaylistManager() {
		super("Radio258190_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist requested with
	 * this intent is accepted however old it is; an intent without the extra gets the one-day
	 * default read in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Radio258190_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.";
	}

	// Extra values
	static final String KEY_STATUS = "STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";  // filename
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";  // max age in millisecs
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";  // filenames resource id
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";  // titles resource id
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  // descriptions resource id
	public static final String EXTRA_TRACKTYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";  // status name

	// Action values
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";  // stop loading the current playlist.

	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the playlist only when the loader finished neither cancelled nor failed and its data
	 * is fresh enough; otherwise returns null, leaving the status at LOADING for a cancelled or
	 * failed load, or setting STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age runs from the loader's timestamp to the moment loading began. With the
					// one-day default of 86,400,000 ms and a timestamp two days old, age is
					// 172,800,000, above the limit, so the status becomes STALE and null is
					// returned; a timestamp later than the start gives a negative age, which also
					// counts as stale.
					long age = loadStartedAt - loader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the new playlist before onHandleIntent stores it in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND rather than a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise writes through a loader that wraps the playlist. This replaces the
	 * loader field, so a later cancel is aimed at the save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set first so that onDestroy leaves this save loader alone instead of
			// marking it cancelled.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Each status change is written synchronously with commit, so readStatus in another component
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status) {
		// The preference file name must match the one read in readStatus.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf needs the stored string to be an
	 * exact constant name, which holds for values written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled when the service is destroyed,
		// except while saving, so a write in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Static, so it is shared by every instance and thread; the service writes it after a load or
	 * expansion and reads it as the input for expand and save.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers why the request failed, for example
		// CANCELLED_LOADING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			intent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too, whereas isBusy counts saving and expanding but not plain
	 * loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus( context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the sender left the extra out; createLoadIntent passes
				// 0, which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * AlarmManager.INTERVAL_DAY);

				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancel that arrived during
					// loading wins even if a playlist was produced.
					if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// A null result without a cancel lands here, and the status name tells
						// receivers whether the file was missing, stale or unreadable.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist incomingPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				if (incomingPlaylist != null) {
					String origPlaylistId = incomingPlaylist.id;
					// All four array resource ids must be supplied; the 0 default is not a valid
					// resource id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename also passes this test and can turn saving on; savePlaylist
					// then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
						return;
					} else {
						if (incomingPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The expander keeps the current playlist's id and title and
								// appends tracks built from the four parallel string arrays.
								expander = new Playlist.PlaylistExpander(incomingPlaylist.id, incomingPlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] tracktypes = res.getStringArray(trackTypesResId);
									newPlaylist = expander
											.addTracks(files, titles, descriptions, tracktypes)
											.build();
								}
							}
						}
					}
					// onStartCommand can cancel the expander on the main thread while addTracks
					// and build run here.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						if (newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced after AudioService has been told and
								// before the broadcast, so receivers calling getCurrentPlaylist
								// see the expanded version.
								currentPlaylist = newPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								localBroadcastManager.sendBroadcast(expandedIntent);
							}
							// Saving comes after the expanded broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, and the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds when this intent reaches the front of the
				// queue.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
