/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the resulting playlist in a static field that callers read through getCurrentPlaylist.
 * Each step records a PlaylistStatus both in memory and in private SharedPreferences, so other
 * components can poll readStatus and the is* helpers without binding to the service. Outcomes go
 * out as local broadcasts built from KEY_PREFIX action names. Cancel requests are acted on in
 * onStartCommand on the main thread, so they can reach the loader or expander while a queued
 * request is still running. Expand works on whatever an earlier load or expand left in
 * currentPlaylist.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev335074.app379109.Playlist.PlaylistExpander;
import com.mivorio.dev335074.app379109.Playlist.PlaylistLoader;
import com.mivorio.dev335074.app379109.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio69199_PlaylistManager extends IntentService {

	/**
	 * Names of the intent extras; they are built on EXTRA_PREFIX, which is a different string from
	 * KEY_PREFIX.
	 */
	private static abstract class Keys {
		public static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		public static final String FILENAME = EXTRA_PREFIX + "FILENAME";
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
		public static final String STATUS = EXTRA_PREFIX + "STATUS";
	}

	/**
	 * Prefix for action names, broadcast names and, with its trailing dot removed, the preferences
	 * file name.
	 */
	private static final String KEY_PREFIX = "com.mivorio.dev335074.app379109.Radio69199.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev335074.app379109.PlaylistManager.extra.";

	// Preference key under which the current status is stored
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = KEY_PREFIX
			+ "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Drops only the final character, so a prefix ending in "PlaylistManager." gives a file name
	 * ending in "PlaylistManager".
	 */
	private static final String PREFS_NAME = KEY_PREFIX.substring(0,
			KEY_PREFIX.length() - 1);

	/**
	 * Shared by every instance and caller. It is set after a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			String statusName = prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Reads the persisted status rather than a service field, so it works without a running
	 * service instance.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));

	}

	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);

	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. An intent without the extra
	 * gets the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio69199_PlaylistManager.class);
		intent.putExtra(Keys.FILENAME, filename);
		intent.putExtra(Keys.MAX_AGE_MILLISECS, 0l);

		return intent;

	}

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread. The flag is not
	 * cleared anywhere in this class, so once it is set, later load and expand requests handled by
	 * the same instance take the cancelled path.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced on every load and save. Cancelling sets its state directly.
	 */
	private volatile PlaylistLoader playlistLoader;

	private volatile PlaylistExpander playlistExpander;

	/**
	 * Mirrors the last value passed to setStatus and is sent in error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio69199_PlaylistManager() {
		super("Radio69199_PlaylistManager");
	}

	/**
	 * The status name lets receivers tell which operation failed. Filename and id are added only
	 * when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Keys.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Keys.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Keys.PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);

	}

	private void broadcastPlaylistSaved(String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Keys.FILENAME, filename);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws
	 * IOException. On cancel or failure the status stays LOADING, as set by the caller.
	 */
	private Playlist loadPlaylist(String filename,
			long maxAgeMillisecs) {

		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();

		if (playlistLoader != null) {

			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long timestampMillisecs = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// Check we weren't asked to stop in the middle of loading
				if (!(playlistLoader.isCancelled() || playlistLoader
						.isFailed())) {

					// Check for too old (a max age of zero or less disables the check)
					boolean tooOld = false;
					// Example: now 1,000,000 and saved timestamp 900,000 give an age of 100,000
					// ms, which is fresh under the 86,400,000 default. A negative age, from a
					// timestamp in the future, counts as stale.
					long ageMillisecs = timestampMillisecs - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0) {
						tooOld = ((ageMillisecs < 0l) || (ageMillisecs > maxAgeMillisecs));
					}

					// Yes, we're too old
					if (tooOld) {

						setStatus(PlaylistStatus.STALE);

					}

					// No, we're fresh enough
					else {

						playlist = playlistLoader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);

					}

				}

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
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
	 * without creating a loader. Otherwise playlistLoader is replaced with one that wraps this
	 * playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Check parameters
		boolean parametersOk = true;
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			parametersOk = false;
		}

		if (parametersOk) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {

				try {

					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException e) {

					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}

			}

		}

		else {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}

	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager
				.getInstance(this);

	}

	/**
	 * Runs before the intent is queued, which lets a cancel reach work that is already in
	 * progress. The super call still queues the cancel intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				cancelled = true;

				if (playlistLoader != null) {

					playlistLoader.state = LoadState.CANCELLED;

				}

				if (playlistExpander != null) {

					playlistExpander.cancel();

				}

				stopSelf();

			}

		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String action;

		if (intent == null) {
			return;
		}

		action = intent.getAction();
		if (action == null) {
			return;
		}

		// Sets the status to LOADING up front, so readStatus reports the load while it runs.
		if (ACTION_LOAD.equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			Playlist playlist = null;

			String filename = intent.getStringExtra(Keys.FILENAME);

			// Default is 24 hours
			long maxAgeMillisecs = intent.getLongExtra(
					Keys.MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);

			// A missing or empty filename skips loading and reports ERROR_LOADING.
			if ((filename != null) && (!"".equals(filename))) {

				playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Treats the request as cancelled if the service flag, the loader or the expander
				// reports a cancel.
				if (!(cancelled)
						&& (!(((playlistLoader != null) && (playlistLoader
								.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))))) {

					if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							loadedIntent.putExtra(Keys.FILENAME, filename);
							loadedIntent.putExtra(Keys.PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(loadedIntent);
						}
					}

					else {

						// The status tells receivers why, for example STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(Keys.STATUS, status.name());
						notLoadedIntent.putExtra(Keys.FILENAME, filename);
						broadcastManager
								.sendBroadcast(notLoadedIntent);

					}

				}

				// cancelled
				else {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

				}

			}

			// Bad filename
			else {

				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			}

		}

		else if (ACTION_EXPAND.equals(action)) {

			// Needs an earlier successful load. With no current playlist, the result is
			// ERROR_EXPANDING with no id in the broadcast.
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlistToExpand = currentPlaylist;

			if (playlistToExpand != null) {

				String playlistId = playlistToExpand.id;

				Playlist expandedPlaylist = null;

				// All four array ids must name real resources. A missing extra gives 0, which
				// getStringArray cannot resolve and answers with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Keys.FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Keys.TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Keys.DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Keys.TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Keys.FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!("".equals(filename))) {
					saveAfterExpanding = intent.getBooleanExtra(
							Keys.SAVE_AFTER_EXPANDING, false);
				}

				// A cancel seen before any work starts returns at once, with the id of the
				// playlist that was not expanded.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;

				}

				else {

					Resources resources = null;
					if (playlistToExpand != null) {
						resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(
									playlistToExpand.id, playlistToExpand.title);

							if (playlistExpander != null) {

								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);


								// The expander collects the tracks from the four parallel arrays,
								// and build produces the new playlist.
								expandedPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes)
										.build();

							}

						}

					}

				}

				// Expansion was cancelled while running
				if ((playlistExpander != null)
						&& (playlistExpander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

				}

				else {

					if (expandedPlaylist != null) {

						// The order here is status, then AudioService, then the static field, then
						// the broadcast.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As with a load, the field is replaced before the broadcast goes out.
							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra(Keys.PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(loadedIntent);
						}

						if (saveAfterExpanding)
						{

							// Saving sends its own saved or error broadcast after the expanded
							// one.
							savePlaylist(expandedPlaylist, filename);

						}

					}

					// Didn't expand
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}

				}
			}

			else {

				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);

			}

		}

		else if (ACTION_SAVE.equals(action)) {

			// Saves whatever currentPlaylist holds. A null playlist gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(Keys.FILENAME);
			savePlaylist(currentPlaylist, filename);

		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}

	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Keeps the in-memory field and the persisted value in step, so broadcasts and static queries
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		saveStatus(PREF_STATUS, newStatus);

	}

	/**
	 * A pending or running loader is cancelled unless the status is SAVING, which leaves a save in
	 * progress untouched. A pending or running expander is always cancelled.
	 */
	@Override
	public void onDestroy() {

		if (status != PlaylistStatus.SAVING) {

			if ((playlistLoader != null)
					&& ((playlistLoader.isPending()) || (playlistLoader
							.isRunning()))) {

				playlistLoader.state = LoadState.CANCELLED;

			}

		}

		if ((playlistExpander != null)
				&& ((playlistExpander.isPending()) || (playlistExpander
						.isRunning()))) {

			playlistExpander.cancel();

		}

		super.onDestroy();
	}

	/**
	 * Callers can rebuild action and broadcast names from this, for example KEY_PREFIX +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getPrefix() {
		return KEY_PREFIX;
	}

}
