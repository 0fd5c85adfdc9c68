/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, choosing the job
 * from the incoming intent's action and reporting each outcome as a LocalBroadcastManager
 * broadcast. Every status change goes through setStatus, which writes a PlaylistStatus to a
 * volatile field and also commits it to private SharedPreferences, so the static readStatus and
 * is... helpers can check progress from any ContextWrapper without a service instance. The most
 * recently loaded or expanded playlist is kept in a static field; expanding and saving both read
 * it, so a load normally has to come first. Cancel intents are handled in onStartCommand on the
 * main thread, which sets flags that onHandleIntent checks after the work returns.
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

public class Radio69196_PlaylistManager extends IntentService {

	// Broadcast messages
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";

	// Actions
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST = getActionPrefix() + "action.CANCEL";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID  = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
	/**
	 * Holds a long. createLoadIntent puts 0L, which turns the age check off, and onHandleIntent
	 * uses 24 hours when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;


	/**
	 * Static, so it outlives each service instance. It is replaced after a successful load or
	 * expand, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a cancel intent. The worker thread reads it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelRequested;

	/**
	 * Mirrors the last setStatus call. broadcastError and the NOT_LOADED broadcast send its name,
	 * so it must be set before they run.
	 */
	private volatile PlaylistStatus status;

	public Radio69196_PlaylistManager() {
		super("Radio69196_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * With a max age of 0L, loadPlaylist skips its staleness test, so a load started this way
	 * never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio69196_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio69196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREFS_KEY = "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";

	/**
	 * Returns UNKNOWN when there are no preferences or no stored key. A stored name is parsed with
	 * Enum.valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			String strStatus = null;
			if (prefs.contains(STATUS_PREFS_KEY)) {
				strStatus = prefs.getString( STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			}
			if (strStatus != null) {
				status = PlaylistStatus.valueOf( strStatus);
			}
		}

		return status;
	}

	/**
	 * The static action constants call this while they are being initialised. Each one is this
	 * prefix plus a suffix, for example the prefix followed by "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path.
	 * cleanupRequired becomes false only after save returns without an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean cleanupRequired = true;
		if ( playlist != null && filename != null && !"".equals( filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the shared field so onDestroy can see it. onDestroy leaves the loader
			// alone while status is SAVING.
			playlistStorage = new Playlist.PlaylistLoader( playlist);
			if (playlistStorage != null) {

				try {
					playlistStorage.save( this, filename);
					cleanupRequired = false;

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (cleanupRequired) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref( STATUS_PREFS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction( ACTION_PLAYLIST_SAVED);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(Radio69196_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notificationIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent notificationIntent = new Intent();
		notificationIntent.setAction( ACTION_PLAYLIST_ERROR);
		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notificationIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notificationIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(notificationIntent);
	}

	private void saveStatusPref(String statusPrefsKey, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(statusPrefsKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh load; cancelled, failed, stale, missing or unreadable
	 * files all give null. If the loader ends cancelled or failed without throwing, status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistStorage = new Playlist.PlaylistLoader();
		if (playlistStorage != null) {

			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the file's age.
				long before = System.currentTimeMillis();

				playlistStorage.load( this, filename);

				if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {

					long fileAge = before - playlistStorage.timestamp;

					// Example: maxAgeMillis 86,400,000, before 100,000,000 and timestamp
					// 10,000,000 give an age of 90,000,000, which is more than the maximum, so the
					// status is STALE. A negative age, meaning a timestamp later than now, is also
					// treated as stale.
					if (maxAgeMillis > 0L && (fileAge < 0L || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						Playlist playlist = playlistStorage.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified here, before onHandleIntent stores the playlist
						// in currentPlaylist and sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);

						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they report whatever was last committed, even by
	 * an earlier service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus( contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus( contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus( contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper needs this, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A save in progress is not interrupted. A pending or running load is cancelled by writing
		// its state directly.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals( action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is
				// missing.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation wins even if the load succeeded: the result is dropped and
				// CANCELLED_LOADING is reported.
				if (cancelRequested || (playlistStorage != null && playlistStorage.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction( ACTION_PLAYLIST_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notificationIntent);
					}
					return;
				} else {
					Intent notificationIntent = new Intent();
					notificationIntent.setAction( ACTION_PLAYLIST_NOT_LOADED);
					notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell STALE, NOT_FOUND, ERROR_LOADING and a
					// LOADING status left by a cancelled or failed loader apart.
					notificationIntent.putExtra(EXTRA_STATUS, status.name());
					notificationIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notificationIntent);
					return;
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals( action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// The static field is copied once, so the rest of the expansion uses one
				// consistent playlist.
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String loadedPlaylistId = loadedPlaylist.id;

				// These four ids default to 0 when absent and are passed straight to
				// getStringArray.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces no save. A null filename still uses the extra, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals( filename) ? false : intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and title here. The author, image URL and
						// description are copied just below.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);

							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlistExpander.description = loadedPlaylist.description;


							// The four resource arrays are handed to addTracks as parallel lists.
							playlist = playlistExpander
									.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();

						}
					}
				}
				// A cancellation during the build overrides the built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction( ACTION_PLAYLIST_EXPANDED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(notificationIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status then moves on from
					// EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, loadedPlaylistId);
					return;
				}
			} else if (ACTION_SAVE_PLAYLIST.equals( action)) {
				setStatus(PlaylistStatus.SAVING);

				// The save uses whatever the static field holds. If it is null, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL_PLAYLIST.equals( action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && Radio69196_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals( intent.getAction())) {

			cancelRequested = true;
			if (playlistStorage != null) {
				playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
