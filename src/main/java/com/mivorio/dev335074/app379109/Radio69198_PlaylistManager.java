/*
 * Runs playlist jobs as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * rebuilds the current playlist with tracks from string-array resources, and SAVE writes the
 * current playlist to a file, each handled one at a time by onHandleIntent on the worker thread.
 * Every step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static getStatus and is... helpers can read progress from any ContextWrapper. Results go out as
 * local broadcasts with FILENAME, PLAYLIST_ID or STATUS extras. Loaded or expanded playlists
 * become the static currentPlaylist and are passed to AudioService. CANCEL is acted on in
 * onStartCommand as soon as it arrives: it flags the job and cancels the active loader or
 * expander.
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

public class Radio69198_PlaylistManager extends IntentService 
{
	private static final String PACKAGE = "com.mivorio.dev335074.app379109.Radio69198";
	private static final String PREFIX = PACKAGE + ".PlaylistManager.";
	private static final String BROADCAST_PREFIX = PACKAGE + ".PlaylistManager.broadcast.";
	private static final String ACTION_PREFIX = PACKAGE + ".PlaylistManager.action.";

	private static final String PREF_NAME = PACKAGE + ".PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	
	/**
	 * Extra that holds a PlaylistStatus name; error and not-loaded broadcasts use it to report
	 * which state the job ended in.
	 */
	public static final String STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	public static final String FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
	public static final String MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Equals 86,400,000 ms. It is used only when a LOAD intent carries no MAX_AGE_MILLISECS extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 60L * 60L * 24L * 1000L; // one day
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static so it outlives each service instance; it is set after a load or an expansion and read
	 * by EXPAND and SAVE jobs.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the static queries read the copy persisted in preferences, not
	 * this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and checked after a load and before an expansion; nothing in this
	 * class clears it.
	 */
	private volatile boolean cancelled = false;
		
	/**
	 * During a save this also holds the saver, so cancellation and onDestroy act on whichever
	 * loader or saver was created last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Radio69198_PlaylistManager() 
	{
		super("Radio69198_PlaylistManager");
	}
		
	/**
	 * Passing 0 as the max age turns off the staleness check in loadPlaylist, which compares only
	 * positive limits.
	 */
	static Intent newLoadIntent (Context context, String filename)
	{
		Intent intent = new Intent (ACTION_LOAD, null, context, Radio69198_PlaylistManager.class);
		intent.putExtra (FILENAME, filename);
		intent.putExtra (MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when loading finished without being cancelled or failing and the
	 * data is within the age limit; in that case it sets FRESH and hands the playlist to
	 * AudioService. Otherwise it returns null and leaves the reason in the status: STALE,
	 * NOT_FOUND, ERROR_LOADING, or the status unchanged when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillisecs1)
	{
	    Playlist p = null;
	    PlaylistStatus error = PlaylistStatus.UNKNOWN;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
	    	try
	    	{
	    		error = PlaylistStatus.ERROR_LOADING;
	    		// The current time is taken before loading, so the age is measured from the start
	    		// of the load.
	    		long timestamp = System.currentTimeMillis();
	    		
	   			loader.load(this, filename);
	    		if (loader.isCancelled() || loader.isFailed())
	    		{
	    			// leave the status as it is
	    			error = PlaylistStatus.UNKNOWN;
	    		}	    		
	    		else
	    		{
	    			long ageMillisecs = timestamp - loader.timestamp;
	    			// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
	    			// now is STALE. A stamp in the future gives a negative age and is also STALE.
	    			// A limit of 0 or less accepts any age.
	    			if ((maxAgeMillisecs1 > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs1))
	    			{
	    				error = PlaylistStatus.STALE;
	    			}	    			
	    			else
	    			{
	    				error = PlaylistStatus.UNKNOWN;
	    				
	    				// pull out the playlist
	    				p = loader.createPlaylist(this);
	    				
						setStatus(PlaylistStatus.FRESH);
	    				
	    				// let the AudioService know about it
	    				AudioService.onPlaylistLoaded(p);
	    			}
	    		}
	    	}
        	catch (FileNotFoundException e)
        	{
        		// Caught before IOException because it is a subclass, so a missing file is
        		// reported as NOT_FOUND rather than as a general load error.
        		error = PlaylistStatus.NOT_FOUND;
        	}
        	catch (IOException e)
	    	{
        		e.printStackTrace();
        		error = PlaylistStatus.ERROR_LOADING;
	    	}
	    	
	    	// UNKNOWN here means there is no error to record, so successful loads and cancelled or
	    	// failed loads skip this write.
	    	if (error != PlaylistStatus.UNKNOWN)
	    	{
	    		setStatus(error);
	    	}
		}
    	
    	return p;
	}//loadPlaylist()
	
	/**
	 * Reads the persisted status rather than the field, so callers outside the running service see
	 * the last state written; returns UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus getStatus (ContextWrapper w)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences (PREF_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains (PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist (Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. If either is missing, or the write
	 * throws IOException, the status becomes ERROR_SAVING and an error broadcast carries the
	 * filename.
	 */
	private void savePlaylist (Playlist p, String filename)
	{
		if (p != null && filename != null && !"".equals(filename))
		{
			// SAVING is set before the saver is created and stored in loader, so onDestroy leaves
			// the saver running while the status stays SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			// save the playlist
			Playlist.PlaylistLoader saver = loader = new Playlist.PlaylistLoader(p);
			if (saver == null)
			{
				return;
			}
			
			try 
			{
				saver.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		// error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist()
	
	/**
	 * Updates the field first, then persists it with commit, which writes synchronously, so
	 * getStatus callers see the new state before the next step runs.
	 */
	private void setStatus (PlaylistStatus s)
	{
		status = s;
		saveStatus(PREF_KEY_STATUS, status);
	}
	
	private void broadcastSaved (String filename)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_PLAYLIST_SAVED);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILENAME, filename);
		broadcastManager.sendBroadcast (intent);
	}

	private void saveStatus (String key, PlaylistStatus v)
	{
		SharedPreferences prefs = getSharedPreferences (PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString (key, v.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which failure occurred; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction (BROADCAST_ERROR);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra (FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra (PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding (ContextWrapper w)
	{
		return (getStatus(w) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper w)
	{
		PlaylistStatus s = getStatus(w);
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding (ContextWrapper w)
	{
		PlaylistStatus s = getStatus(w);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is still running or pending is cancelled unless a save is in progress, so
	 * destroying the service does not cut off a file write; a running or pending expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent i) 
	{
		if (i != null)
		{
			final String action = i.getAction();
			// Each branch sets its working status first, so status queries reflect the job while
			// it runs.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = i.getStringExtra (FILENAME);
				final long maxAgeMillisecs1 = i.getLongExtra (MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					Playlist p = loadPlaylist (filename, maxAgeMillisecs1);
					// A cancel that arrives during loading overrides any result: the status
					// becomes CANCELLED_LOADING and an error is broadcast even if a playlist was
					// built.
					if (!cancelled 
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (p != null)
						{
							if (p != null)
							{
								Intent intent = new Intent();
								intent.setAction (BROADCAST_PLAYLIST_LOADED);
								intent.addCategory (Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								Radio69198_PlaylistManager.currentPlaylist = p;
								intent.putExtra (FILENAME, filename);
								intent.putExtra (PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast (intent);
							}
						}
						else
						{
							// A null result here carries the status that loadPlaylist left: for
							// example STALE or NOT_FOUND, or LOADING when the loader failed
							// without being cancelled.
							Intent intent = new Intent();
							intent.setAction (BROADCAST_PLAYLIST_NOT_LOADED);
							intent.addCategory (Intent.CATEGORY_DEFAULT);
							intent.putExtra (STATUS, status.name());
							intent.putExtra (FILENAME, filename);
							broadcastManager.sendBroadcast (intent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A null or empty filename never reaches loadPlaylist and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist current = currentPlaylist;
				if (current != null)
				{
					// The error broadcasts below identify the partial playlist by this id.
					String partialPlaylistId = current.id;
					
					int filesResId = i.getIntExtra (FILES_RES_ID, 0);
					int titlesResId = i.getIntExtra (TITLES_RES_ID, 0);
					int descriptionsResId = i.getIntExtra (DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = i.getIntExtra (TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra (FILENAME);
					// An empty filename turns off the save. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !("".equals(filename)) && i.getBooleanExtra (SAVE_AFTER_EXPANDING, false);
					
					
					Playlist p = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						if (current != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								// The expander starts from the partial playlist's id and title and
								// copies its author, image URL and description, so only the tracks
								// come from the resource arrays.
								expander = new Playlist.PlaylistExpander (current.id, current.title);
								if (expander != null)
								{
									String[] files = res.getStringArray (filesResId);
									String[] titles = res.getStringArray (titlesResId);
									String[] descriptions = res.getStringArray (descriptionsResId);
									String[] trackTypeIds = res.getStringArray (trackTypesResId);
									
									// create a new playlist, with all the same properties as the partial one
									expander.author = current.author;
									expander.imageUrl = current.imageUrl;
									expander.description = current.description;
									
									// expand the playlist!
									p = expander.addTracks(files, titles, descriptions, trackTypeIds)
											.build();
								}
							}
						}
					}
					
					// Checked after building, so a cancel that arrived during expansion discards
					// the result with CANCELLED_EXPANDING.
					if (expander == null || !expander.isCancelled())
					{
						if (p != null)
						{
							// EXPANDED is set and AudioService is notified before the broadcast
							// and before any save, so the save's SAVING and SAVED states come
							// after it.
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(p);
							
							if (p != null)
							{
								Intent intent = new Intent();
								intent.setAction (BROADCAST_PLAYLIST_EXPANDED);
								intent.addCategory (Intent.CATEGORY_DEFAULT);
	
								Radio69198_PlaylistManager.currentPlaylist = p;
								intent.putExtra (PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast (intent);
							}
							
							if (saveAfter)
							{
								savePlaylist(p, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, partialPlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, partialPlaylistId);
					}
				}
				else
				{
					// Expansion needs a current playlist; without one, the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//if
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVING is set here and set again inside savePlaylist once its argument checks
				// pass.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = i.getStringExtra (FILENAME);
				savePlaylist (Radio69198_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand()
			}
		}
	}//onHandleIntent()
	
    /**
     * Runs on the main thread when the intent arrives, before super queues it for onHandleIntent,
     * so a CANCEL reaches the job that is running now instead of waiting behind it. stopSelf then
     * stops the service, which calls onDestroy.
     */
    @Override
	public int onStartCommand (Intent i, int flags, int startid)
    {
    	if (i != null)
    	{
    		final String action = i.getAction();
    		if (ACTION_CANCEL.equals(action))
    		{
    			cancelled = true;
    			if (loader != null)
    			{
    				// The loader is cancelled by setting its state directly, while the expander is
    				// cancelled through its own cancel method.
    				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(i, flags, startid);
    }
	
}
