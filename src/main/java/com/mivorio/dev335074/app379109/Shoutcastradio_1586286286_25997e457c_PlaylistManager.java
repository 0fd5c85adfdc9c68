/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process listeners through LocalBroadcastManager. onHandleIntent
 * dispatches on the intent action. Results are kept in the static currentPlaylist, and loaded or
 * expanded playlists are also handed to AudioService. Every status change goes through setStatus,
 * which stores it in a volatile field and in private SharedPreferences, so the static
 * is…OrExpanding checks can read it from other components through readStatus. Cancellation arrives
 * through onStartCommand on the main thread, which flags the running loader or expander while the
 * worker is still busy.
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

public class Shoutcastradio_1586286286_25997e457c_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.";
	/**
	 * Private preference file whose only entry, under PREF_STATUS, is the enum name of the latest
	 * status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
	
	/**
	 * Used only when a load intent lacks the max-age extra; createLoadIntent always sets 0, which
	 * switches the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L*60*60*24; // 24 hours

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives each service instance. It is replaced after a successful
	 * load or expansion, and read by the save and expand actions.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the worker thread and read on the main thread in onStartCommand
	 * and onDestroy, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so once CANCEL arrives every later handled intent in this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Shoutcastradio_1586286286_25997e457c_PlaylistManager() 
	{
		super("Shoutcastradio_1586286286_25997e457c_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586286286_25997e457c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an I/O error, and the
	 * status is set to match; only the success path notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
		
		Playlist playlist = null;

		if (loader != null)
		{
			try
			{
				// Taken before load starts, so the age below is measured from the moment of the
				// request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				// Stop if loading was cancelled or failed
				if (loader.isCancelled() || loader.isFailed())
					return playlist;

				// Example: with maxAge 86400000 (24 h) and a timestamp 25 hours old, elapsed is
				// 90000000, which exceeds maxAge, so the result is STALE. A timestamp in the
				// future gives a negative elapsed and is also stale.
				long elapsed = now - loader.timestamp;

				if (maxAgeMillisecs > 0 && (elapsed < 0 || elapsed > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Otherwise the stored name is parsed with
	 * valueOf, which throws IllegalArgumentException for a name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null)
        {
        	if (prefs.contains(PREF_STATUS))
        	{
        		String oldStatusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
        		result = PlaylistStatus.valueOf(oldStatusName);
        	}
        }
        
    	return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails before any file is touched, with
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
		{
           try
           {
        	   loader.save(this, filename);
        	   // Success broadcasts and returns early, so reaching the lines after the try means
        	   // an IOException was caught.
        	   setStatus(PlaylistStatus.SAVED);
        	   broadcastPlaylistSaved(filename);
        	   return;
           }
           catch (IOException e)
           {
        	   e.printStackTrace();
           }

           setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename, null);
        }
	} 
	
	/**
	 * Keeps the in-memory field and the persisted copy in step; broadcastError and the NOT_LOADED
	 * broadcast read the field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus called from elsewhere sees the new
				// value as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the current status field, so callers must call setStatus before this. Filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they work without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override 
	public void onCreate() 
	{
	    super.onCreate();
	    // Every broadcast goes through this instance, so it must exist before any intent is
	    // handled.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left as it is, so a save in progress is not marked
		// cancelled; a pending or running expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// Persisted first, so isLoadingOrExpanding is true while the file is read.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Checked after loading, so a CANCEL that arrived during the read, or a cancel flag
			// left from earlier work in this instance, wins even if a playlist was returned; that
			// playlist is then dropped.
			if (cancelled 
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent result = new Intent();
					result.setAction(BROADCAST_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist; 
					result.putExtra(EXTRA_FILENAME, filename);
					result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(result);
				}
			}
			else
			{
				// The broadcast carries whatever status loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent result = new Intent();
				result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra(EXTRA_STATUS, status.name());
				result.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(result);
		    }
			
		}    
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist result = null;

			// Local snapshot of the static field, taken once for the whole expansion.
			Playlist oldPlaylist = currentPlaylist;

			if (oldPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String oldPlaylistId = oldPlaylist.id;
	
			// Each id defaults to 0 when the extra is missing. Resources.getStringArray throws
			// NotFoundException for an id that does not exist.
			int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test. The save is then attempted, and savePlaylist
			// reports ERROR_SAVING.
			if (!"".equals(filename) 
			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				saveAfterExpanding = true;
			
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}
			else
			{
				if (oldPlaylist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						// The new playlist keeps the old id and title, and copies description,
						// author and image URL before the four resource arrays are added as
						// tracks.
						expander = new Playlist.PlaylistExpander(
								oldPlaylist.id,
								oldPlaylist.title);
						if (expander != null)
						{
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							expander.description = oldPlaylist.description;
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							result = expander.addTracks(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel during addTracks or build takes precedence over any result that was built.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			else if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before currentPlaylist is replaced
				// below.
				AudioService.onPlaylistExpanded(result);
				if (result != null)
				{
					Intent responseIntent = new Intent();
					responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result; 
					responseIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcaster.sendBroadcast(responseIntent);
				}
				// Runs after the EXPANDED broadcast, so listeners hear of the expansion before the
				// SAVED or error broadcast from the save.
				if (saveAfterExpanding)
					savePlaylist(result, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		}    
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds at the moment this intent is handled.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}    
		else if (ACTION_CANCEL.equals(action))
	    {
			// The actual cancellation is handled in onStartCommand()
		}
	}
	
	/**
	 * Runs on the main thread when the intent is delivered, before it is queued. This lets CANCEL
	 * interrupt the job the worker is running, rather than wait behind it. stopSelf leads to
	 * onDestroy, which cancels again. The intent still goes to super and is queued, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}    	
	    return super.onStartCommand(intent, flags, startId);
	}
	
}
