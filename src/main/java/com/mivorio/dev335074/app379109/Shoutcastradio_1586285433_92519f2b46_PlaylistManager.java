/*
 * An IntentService that loads, expands and saves one shared static Playlist on its worker thread,
 * one intent at a time. Each outcome is reported through LocalBroadcastManager. It is also written
 * as a PlaylistStatus name to private SharedPreferences, so other components can query progress
 * through the static status helpers. LOAD publishes the file's playlist as currentPlaylist, EXPAND
 * builds a new playlist on top of it from string-array resources and may save it, and SAVE writes
 * it. CANCEL acts in onStartCommand on the main thread, flagging the loader, expander and service
 * so the running job can notice.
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

public class Shoutcastradio_1586285433_92519f2b46_PlaylistManager extends IntentService {

	//--- Actions ------------------------------------------------------------------------------------------------------

	public static final String ACTION_LOAD = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.SAVE";
	/**
	 * Acted on in onStartCommand as soon as it arrives; onHandleIntent ignores it when its turn
	 * comes.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.EXPAND";
	
    //--- Broadcasts ----------------------------------------------------------------------------------------------------
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.ERROR";
	
	//--- Broadcast Extras ---------------------------------------------------------------------------------------------
	
    public static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS";
    
    //--- Extras -------------------------------------------------------------------------------------------------------
    
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is an empty string; with a missing filename it is still read,
     * and the save then fails with ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  
    /**
     * Zero or less accepts a file of any age; when the extra is absent, LOAD uses 86400000 ms,
     * which is 24 × 60 × 60 × 1000, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    //------------------------------------------------------------------------------------------------------------------
	
	// Playlist shared between the load, expand and save actions
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by CANCEL and read by the worker, hence volatile. Nothing clears it,
     * so for the rest of this service instance LOAD ends in CANCELLED_LOADING and EXPAND in
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    
    /**
     * Replaced by each load, save and expansion, so cancelling through these fields reaches only
     * the most recent job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * In-memory mirror of the persisted status; its name travels in EXTRA_STATUS of error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;
    
	public Shoutcastradio_1586285433_92519f2b46_PlaylistManager() {
        super("Shoutcastradio_1586285433_92519f2b46_PlaylistManager");
    }

	/**
	 * Static, so the playlist outlives a single service instance and can be read by other classes
	 * between intents.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Shoutcastradio_1586285433_92519f2b46_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so they need no service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the preferences lack a STATUS key; the stored string must be an enum
	 * constant name, as saveStatus writes, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = context.getSharedPreferences(
				"com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}

	/**
	 * Keeps the field and the preferences in step; assigning the field alone would hide the change
	 * from getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1586285433_92519f2b46_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check in loadPlaylist, so this intent loads the
		// file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which operation failed and why; filename and
		// playlist id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader wraps the save, so it is not marked cancelled; an expander that
		// is pending or running is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation may arrive through the service flag, the loader's state or the
					// expander, so all three are checked after the load returns.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// currentPlaylist is assigned before the broadcast so receivers can
	    					// read it through getCurrentPlaylist.
	    					currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					broadcastManager.sendBroadcast(broadcastIntent);
						} else {
	    					Intent broadcastIntent = new Intent();
	    					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// The status here tells why nothing loaded: NOT_FOUND, STALE,
	    					// ERROR_LOADING, or still LOADING when the loader failed or was
	    					// cancelled without throwing.
	    					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	    					broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist.PlaylistExpander expander = null;
		    	Playlist working = null;

		    	// Expansion works from a snapshot of currentPlaylist and replaces it only on
		    	// success; with no current playlist it reports ERROR_EXPANDING with no id.
		    	final Playlist original = currentPlaylist;
		    	if (original != null) {
			    	String originalId = original.id;
			    	
			    	// Each array ID must name a real string-array resource; the default 0 is not a
			    	// valid ID, and getStringArray throws Resources.NotFoundException for it.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    			String revisedFilename = intent.getStringExtra(EXTRA_FILENAME);
			    	// An empty filename turns saving off; a null one still reads the flag, as
			    	// "".equals(null) is false.
			    	boolean saveAfterExpanding = !"".equals(revisedFilename)
			    			? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
			    			: false;
		
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, original != null ? original.id : null);
			    	} else if (original != null) {
			    		Resources resources = getResources();
			    		if (resources != null) {
					    	// Stored in the field as well as the local so onStartCommand and
					    	// onDestroy can cancel this expansion while it builds.
					    	this.expander = expander = new Playlist.PlaylistExpander(original.id, original.title);
					    	if (expander != null) {
					    		String[] files = resources.getStringArray(filesResId);
					    		String[] titles = resources.getStringArray(titlesResId);
						    	String[] descriptions = resources.getStringArray(descriptionsResId);
						    	String[] trackTypes = resources.getStringArray(trackTypesResId);
					    		
					    		expander.shuffleMode = original.shuffleMode;
					    		expander.repeatMode = original.repeatMode;
						    	working = expander.addTracks(files, titles, descriptions, trackTypes)
						    			.build();
					    	}
			    		}
			    	}
			    	
					// The status test keeps an early cancellation that was already reported from
					// being broadcast a second time.
					if (status != PlaylistStatus.CANCELLED_EXPANDING
							&& this.expander != null && this.expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, originalId);
			        } else if (working != null) {
						setStatus(PlaylistStatus.EXPANDED);
	
		    			// The audio service is notified with the working copy before currentPlaylist
		    			// switches to it.
		    			AudioService.onPlaylistExpanded(working);
		    			if (working != null) {
		    				// Broadcast that the working copy has expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = working;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, working.id);
							broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			
		    			// Save if requested
						if (saveAfterExpanding) {
							savePlaylist(working, revisedFilename);
						}
			        } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, originalId);
			        }
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Can't really do anything yet, since the call to stopSelf occurs in onStartCommand,
				// which will execute prior to onHandleIntent executing.
				// Everything that's important about the CANCEL action is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			// Some actions are designed to interrupt an in-process action, so
			// they're handled before we forward to the parent.
			
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a job the worker is still running.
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
		// The CANCEL intent still goes to the parent, which queues it for onHandleIntent like any
		// other.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
	 * enough; otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    	Playlist result = null;

    	this.loader = loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The clock is read before loading, so time spent reading the file does not add to
				// its measured age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
		        	long fileAge = now - loader.timestamp;
		        	// With a one-day limit, a file 90,000,000 ms old is STALE and one 3,600,000 ms
		        	// old is FRESH. A timestamp in the future gives a negative age, which also
		        	// counts as stale unless the limit is 0 or less.
		        	if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
		            	result = loader.createPlaylist(this);
		            	
		            	setStatus(PlaylistStatus.FRESH);
		            		
		            	// Hand the loaded playlist to the audio service
		        		AudioService.onPlaylistLoaded(result);
		        		
		        	} else {
		        		setStatus(PlaylistStatus.STALE);
		        	}
				}
        	} catch (FileNotFoundException e) {
        		// FileNotFoundException is a subclass of IOException, so its catch must come
        		// first; the other order would leave it unreachable and fail to compile.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
    	}
    	
    	return result;	
    }

	/**
	 * Reports ERROR_SAVING without writing when the playlist is null or the filename is null or
	 * empty; otherwise wraps the playlist in a new loader and writes it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
	    		try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------
	
	public static String getPackagePrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ constants, but not of the EXTRA_ keys,
		// which use a shorter prefix.
		return "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.";
	}

	/**
	 * Store a single status value into preferences.
	 * @param name
	 * @param value
	 */
	private void saveStatus(String name, PlaylistStatus value) {
		// The preference file name must match the one getStatus reads; commit writes
		// synchronously, so the new status is visible as soon as this returns.
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}

}
