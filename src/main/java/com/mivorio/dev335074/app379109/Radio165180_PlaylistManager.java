/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts that carry the
 * filename, playlist id and status name. The loaded or expanded playlist is kept in a static field
 * shared with other code. Each status change is also written to private shared preferences, so the
 * static helpers can query it without a service instance. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running loader or expander, and the
 * volatile fields carry that flag to the worker thread.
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

public class Radio165180_PlaylistManager extends IntentService {

	/**
	 * Shared by all service instances; it is replaced only after a successful load or expand, and
	 * it is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value last written to preferences; it fills the STATUS extra of broadcasts and
	 * is checked by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These are written on the worker thread and read or changed from onStartCommand and onDestroy
	 * on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and not reset anywhere here, so it applies to every later request
	 * this instance handles.
	 */
	private volatile boolean cancelled;

	public Radio165180_PlaylistManager() {
		super("Radio165180_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Status is read from preferences, so these checks work from any component and reflect the
	 * last write, even one made by another service instance.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return PlaylistStatus.EXPANDING.equals(readStatus(context));
	}

	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return PlaylistStatus.LOADING.equals(s) || PlaylistStatus.EXPANDING.equals(s);
	}

	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return PlaylistStatus.SAVING.equals(s) || PlaylistStatus.EXPANDING.equals(s);
	}

	/**
	 * Sets a max age of 0, which loadPlaylist treats as accepting a stored playlist of any age;
	 * without this extra the default would be one day.
	 */
	static Intent createLoadIntent (Context context, String filename) {
		Intent intent = new Intent(context, Radio165180_PlaylistManager.class);
		intent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}


	@Override
	public void onDestroy() {
		
		// The loader is reused for saving, so during SAVING it is left alone and the write is not
		// flagged as cancelled; the expander is cancelled in any state.
		if (! PlaylistStatus.SAVING.equals(status)) {
			
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && ! "".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Any of three signals counts: the flag from onStartCommand, or a loader or
					// expander left in a cancelled state, even by an earlier request on this
					// instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before sending, so receivers
								// that call getCurrentPlaylist see the new one.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached when loadPlaylist returned null without a cancel; STATUS
							// then holds STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
							// the loader reported failure.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename fails at once, without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion reads the static playlist, so a LOAD must have succeeded first or this
				// ends in ERROR_EXPANDING.
				Playlist inPlaylist = currentPlaylist;
				
				if (inPlaylist != null) {

					Playlist outPlaylist = null;
					String playlistId = inPlaylist.id;

					// Each id names a string-array resource; all four arrays are read and handed
					// to addTracks together.
					int filesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so the save flag is still read;
					// savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(savePlaylistFilename)
							? intent.getBooleanExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
									: false;
					
					// expand the playlist tracks
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					} else if (inPlaylist != null) {
						
						Resources res = getResources();
						if (res != null) {
							
							// Only the id and title go into the constructor; the description and
							// author are copied onto the expander afterwards.
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(typesResId);
								
								// transfer the attributes from the original playlist
								expander.description = inPlaylist.description;
								expander.author = inPlaylist.author;
								
								outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// it's been cancelled?
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						
						if (outPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// The audio service is told of the new playlist before the broadcast
							// goes out and before the static field is replaced.
							AudioService.onPlaylistExpanded(outPlaylist);
							
							if (outPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = outPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							if (saveAfterExpanding) {
								// don't save the expanded playlist unless requested
								savePlaylist(outPlaylist, savePlaylistFilename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
						
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);

				Playlist inPlaylist = currentPlaylist;
				
				String savePlaylistFilename = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME");
				// A null current playlist or an empty or missing filename makes savePlaylist
				// report ERROR_SAVING.
				savePlaylist(inPlaylist, savePlaylistFilename);
				
			} else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.CANCEL".equals(action)) {
				
				// cancellation is handled in onStartCommand()
				
			}
		}
		
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and passed the age
	 * check. Every other path returns null and leaves the reason in status, except cancel or
	 * failure, which leave LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			
			try {
				
				long startTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or failed while loading
				} else {
					
					// Age of the stored playlist when loading starts. With timestamp 3600000 ms
					// before startTime and maxAgeMillis 86400000, loadTime is 3600000 and the
					// result is FRESH; at 90000000 it is STALE. A future timestamp gives a
					// negative age, which is STALE unless maxAgeMillis is 0 or less.
					long loadTime = startTime - loader.timestamp;
					if (maxAgeMillis <= 0L || (loadTime >= 0L && loadTime <= maxAgeMillis)) {
						
						result = loader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
						
					} else {
						setStatus(PlaylistStatus.STALE);
					}
					
				}
				
			} catch (FileNotFoundException fnf) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns early; a null playlist, a null or empty name,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist playlist, String savePlaylistFilename) {
		
		if (playlist != null && savePlaylistFilename != null && ! "".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which is why onDestroy skips cancelling it while status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, savePlaylistFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(savePlaylistFilename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
		
	}
	
	
	private void broadcastSaved (String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);			
		
		broadcastManager.sendBroadcast(intent);
	}

	
	/**
	 * STATUS is the current status name, so setStatus must run before this call; filename and id
	 * are added only when non-null.
	 */
	private void broadcastError (String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", filename);					
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID", playlistId);					
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Keeps the in-memory field and the stored value in step; commit writes synchronously on the
	 * calling thread.
	 */
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	
	private static final String APP_PREFS = "com.mivorio.dev335074.app379109.Radio165180.PlaylistManager";

	static PlaylistStatus readStatus (ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is the enum name written by writeStatus and is turned back into
			// the constant with valueOf.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	private void writeStatus (String key, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
			
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load or expansion already running on the worker thread; the CANCEL intent is still passed on
	 * and later does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.CANCEL".equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping triggers onDestroy, which cancels the expander again, and the loader
				// too unless a save is running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
