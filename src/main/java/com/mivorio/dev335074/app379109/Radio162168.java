/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps each row's cache state in
 * step. The playlist comes from Radio162168_PlaylistManager: onCreate asks it to load the saved
 * JSON file, or builds a static list from resource arrays, and the manager's broadcasts install
 * the new list, hand it to the service and rebuild the adapter. Service broadcasts update the
 * title, time, seek bar and buttons, but only while the service plays this screen's playlist.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it.
 */
package com.mivorio.dev335074.app379109;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so the PlaylistAdapter built in setupAdapter receives this activity for
 * both roles.
 */
public class Radio162168 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the screen; isParentReachable is the only method here that uses
	 * it, asking about reachability under the "material" key.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorResolver, and the share fallbacks
	 * pass it back to ColorResolver.resolve to build their text.
	 */
	int accentColor = -1;

	/**
	 * Set only by onToolbarSwatchReady when the swatch brings a real color (anything but -1), and
	 * used as the background of the music controls bar.
	 */
	private int toolbarColor;

	// Access to shared preferences
	private SharedPreferences getPrefs() {
		// Named preference file that holds the shuffle and repeat modes ("PLAYLIST_MODE",
		// "REPEAT_MODE"); saveListState and restoreListIndex use the separate
		// getPreferences(MODE_PRIVATE) file for the list position.
		return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
	}

	// Pending ringtone request
	private int pendingType = -1;
	/**
	 * Together with pendingType, holds a ringtone request across the permission dialog and system
	 * settings round trips. -1 in either field means nothing is pending, and the grant, denial,
	 * cancel and failed-settings paths all reset both. pendingType is the context menu group (1, 2
	 * or 3) and pendingItemId is the playlist position.
	 */
	private int pendingItemId = -1;

	/**
	 * Null until playbackConnection connects, and set back to null in onDestroy; most uses guard
	 * against null because button presses and broadcasts can arrive before binding finishes.
	 */
	private AudioService audioService;

	/**
	 * Refreshed from PodcastPreferences on each onStart; the service calls in this class pass the
	 * fixed player type 3 instead.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Last text given to setTitleText, kept even when no title view exists; it is saved in the
	 * instance state and compared with R.string.no_track to decide whether a stop should blank the
	 * title.
	 */
	private String statusText;

	/**
	 * One Toast reused by showToast, so quick shuffle or repeat toggles change the text of the
	 * same toast instead of making a new one each time.
	 */
	private Toast toast = null;

	/**
	 * Default tint for the control icons and texts until applyToolbarColor replaces it with a
	 * theme or swatch color.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Secondary tint, derived from themeColor by ThemeUtils.getSecondaryColor whenever the toolbar
	 * theme attribute resolves.
	 */
	private int themeAltColor = 0xdfffffff;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Tints the play, pause and stop icons and the title and time texts with themeColor. A
	 * toolbarColor of -1 means no color was given: it is then read from the theme named by
	 * R.attr.toolbar_theme, and if that attribute does not resolve (resId 0), themeColor keeps its
	 * previous value. Every view is looked up and null-checked because the controls come from an
	 * optional ViewStub inflation.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
				themeColor = toolbarColor;
			}
		} else {
			themeColor = toolbarColor;
		}

		// themeAltColor starts as themeColor, which is what remains when the toolbar theme is
		// missing.
		themeAltColor = themeColor;
		int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			themeAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), themeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(themeColor);
		}
		TextView timeText = (TextView) findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(themeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A swatch color of -1 leaves the controls bar background unchanged, but the text color is
		// still applied.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		// textColor may itself be -1, which makes applyToolbarColor fall back to the theme's
		// primary color.
		applyToolbarColor(textColor);
	}

	// Binding to the audio playback service
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before onServiceConnected runs, so onStart does not
	 * bind a second time and onStop still unbinds a binding that is still connecting.
	 */
	private boolean bindRequested = false;
	/**
	 * On connect, takes the service from the binder's serviceRef, refreshes the controls, then
	 * reconciles playlists. If the service already holds a non-empty playlist that isSamePlaylist
	 * as ours, ours is replaced by the service's object so both share one index and state; if it
	 * holds none or an empty one, ours is handed over. Pending auto-play then starts only if the
	 * service is stopped, or paused on a different playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();

			serviceBound = true;

			refreshPlayback();

			// A paused playback of this playlist is shown by blinking the time text, also after
			// rotation or return to the screen.
			if (audioService != null && isCurrentPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				// Try to reconnect to the service's playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist is treated the same as having none, so ours replaces
				// it.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's object keeps a single shared Playlist, so index
						// changes made by the service show up in the adapter's rows.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							// Replace adapter's reference to playlist
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Examples: service stopped gives true; paused on this same playlist gives false,
				// so coming back to the screen does not restart a paused track; playing anything
				// gives false.
				boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// autoPlayTrack from the launch intent wins over autoPlayPending, which plays
				// track 0. Both are cleared even when nothing starts, so auto-play is tried at
				// most once per launch even if the service reconnects later.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	// Binding to the cache service
	private boolean cacheBound;
		/**
		 * On connect, selects the shared cache file, merges this screen's own cache file into it,
		 * and starts a CacheSyncTask against the current playlist. The sync cannot start earlier
		 * because it reads owner.audioCache, which is only set here.
		 */
		private ServiceConnection cacheConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				ServiceBinder binder = (ServiceBinder) service;
				audioCache = (AudioCacheService) binder.serviceRef.get();

				cacheBound = true;
				audioCache.selectFile("audio_cache.dat");
				audioCache.loadAndMerge("Radio162168_cache.dat");
				// With the cache at hand, the rows' cache states are brought up to date.
				cacheSyncTask = new CacheSyncTask();
				// The task reads all activity state through owner, so owner must be set before
				// execute.
				cacheSyncTask.owner = Radio162168.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName arg0) {
				cacheBound = false;
				playlistLoadTask = null;
			}
	};
		/**
		 * Null until cacheConnection connects. The download, download-and-play and delete menu
		 * actions fall back to starting AudioCacheService with an intent while it is null;
		 * cancelling a download only acts when bound.
		 */
		private AudioCacheService audioCache;

	// Cache management
	final class CacheSyncTask extends AsyncTask {
		Radio162168 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			final AudioService playerService = owner.audioService;
			boolean changed = false;

			// Both the playlist and the cache are needed; without either the task returns false
			// and the rows stay as they were.
			if (owner.playlist != null && owner.audioCache != null) {
				// The playlist is loaded and the cache service is bound – sync the cache states to the playlist
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoCache = CacheSettings.isAutoDownloadEnabled();
				if (playerService != null) {
					final Playlist list = owner.playlist;
					// When the service is on another playlist, current becomes AudioItem.empty(),
					// so no item of this list counts as current.
					boolean thisPlaylist = list.isSamePlaylist(playerService.getPlaylist());
					AudioItem current = thisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					int n = list.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String streamUri = item.uri;
							boolean isCurrent = item.isSameAs(current);

							// Check each item's cache state
							if (owner.audioCache.containsItem(streamUri)) {
								// See if the cache file was removed or download was deleted
								CacheItem cacheItem = owner.audioCache.getCacheItem(streamUri);
								// downloaded is the sideload flag; when caching is disabled or the
								// entry has no file name, exists stays false and the flag is
								// cleared.
								if (cacheItem.downloaded) {
									// Sideloaded – clear the flag if the file no longer exists
									boolean exists = false;
									if (cacheEnabled && owner.audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											String fullPath = owner.audioCache.getFilePath(fileName);
											File file = new File(fullPath);
											if (file.exists()) {
												exists = true;
											}
										}
									}
									if (!exists) {
										owner.audioCache.setDownloaded(streamUri, false);
										changed = true;
									}
								} else {
									// A DOWNLOADED state without the flag is settled either way: a
									// present file sets the flag, a missing file resets the state
									// to NONE, and in both cases the list is marked for redraw.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Downloaded – check that the file still exists
										boolean exists = false;
										if (cacheEnabled && owner.audioCache != null) {
											String fileName = cacheItem.fileName;
											if (fileName != null && fileName.length() > 0) {
												String fullPath = owner.audioCache.getFilePath(fileName);
												File file = new File(fullPath);
												if (file.exists()) {
													exists = true;
												}
											}
										}
										if (exists) {
											// Mark downloaded
											owner.audioCache.setDownloaded(streamUri, true);
										} else {
											// Not downloaded
											owner.audioCache.setStatus(streamUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;

								// Optionally pre-fetch
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									// Pre-fetch audio from queued items if caching is enabled
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Queued items that are live streams or not downloadable
										// stay queued and are never fetched here.
										owner.audioCache.download(item.uri);
									}
								} else {
									// Items that are not the current track of this playlist are marked stopped
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// A PLAYING or STREAMING entry is stale unless it is the
										// service's current item on this playlist. Example: track
										// 2 still marked PLAYING after the service moved to track
										// 3 becomes STOPPED.
										if (!thisPlaylist || !isCurrent) {
											owner.audioCache.setStatus(streamUri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// Check if this item is currently playing (may be streaming as well) but ignore if playing a
							// different playlist
							if (thisPlaylist) {
								// The current item's state is written last from the live service
								// state, overriding what the cache entry held; a service that is
								// neither playing nor paused leaves it alone.
								if (isCurrent) {
									if (playerService.isPlaying()) {
										if (playerService.isStreaming()) {
											owner.audioCache.setStatus(streamUri, CacheItem.CacheState.STREAMING);
										} else {
											owner.audioCache.setStatus(streamUri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									} else if (playerService.isPaused()) {
										owner.audioCache.setStatus(streamUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// No audio service – only check that cached files still exist
					final Playlist list = owner.playlist;
					// Without the player service only the file checks run; play states stay as
					// stored.
					int n = list.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = list.getItem(i);
						if (item != null) {
							String streamUri = item.uri;

							// Check each item's cache state
							if (owner.audioCache.containsItem(streamUri)) {
								// See if the cache file was removed or download was deleted
								CacheItem cacheItem = owner.audioCache.getCacheItem(streamUri);
								if (cacheItem.downloaded) {
									// Sideloaded – clear the flag if the file no longer exists
									boolean exists = false;
									if (cacheEnabled && owner.audioCache != null) {
										String fileName = cacheItem.fileName;
										if (fileName != null && fileName.length() > 0) {
											String fullPath = owner.audioCache.getFilePath(fileName);
											File file = new File(fullPath);
											if (file.exists()) {
												exists = true;
											}
										}
									}
									if (!exists) {
										owner.audioCache.setDownloaded(streamUri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Downloaded – check that the file still exists
										boolean exists = false;
										if (cacheEnabled && owner.audioCache != null) {
											String fileName = cacheItem.fileName;
											if (fileName != null && fileName.length() > 0) {
												String fullPath = owner.audioCache.getFilePath(fileName);
												File file = new File(fullPath);
												if (file.exists()) {
													exists = true;
												}
											}
										}
										if (exists) {
											// Mark downloaded
											owner.audioCache.setDownloaded(streamUri, true);
										} else {
											// Not downloaded
											owner.audioCache.setStatus(streamUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				// Nothing to sync without the cache service
			}

			// Autoboxed to Boolean here and unboxed by the cast in onPostExecute.
			return changed;
		}
		@Override
		protected void onPostExecute(Object changed) {
			// Skipped once cancelled, so a task stopped in onStop does not redraw the list.
			if (!isCancelled() && ((Boolean) changed).booleanValue()) {
				if (owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
	/**
	 * Latest sync task; each cache connection starts a new one and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * The playlist shown in the list. Manager broadcasts replace it, it may become the very object
	 * the service holds, and many paths null-check it because loading is asynchronous.
	 */
	private Playlist playlist;
	private AsyncLoadTask playlistLoadTask;

	// Track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved across re-creation and restored by a posted
	 * scrollTo after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * True while the track info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
	 * is set, and onCreate passes a max age of 0 to the playlist load when it was set.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; a non-null value restored in onCreate means the lookup
	 * was running when the screen was saved.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata lookup; cancelled by the progress dialog's cancel listener and by
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds a stream uri that isNewBadHtml compares against; declared volatile, so a write from
	 * any thread is seen by the main thread.
	 */
	volatile String lastBadHtml;

	// Context menu options
	private boolean ringtoneAllowed = false;
	/**
	 * Each of these flags both decides whether its context menu entry is added and is checked
	 * again before acting on it in onContextItemSelected.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	// Share
	private boolean shareAllowed = true;
	/**
	 * true keeps the share action shown in the toolbar at all times; false removes it in
	 * onCreateOptionsMenu.
	 */
	private boolean shareInMenu = true;

	// Blinking playback position
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so posts run on the main thread; used to move track info dialog
	 * steps off the current call.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the time text between visible and invisible; the Stopped, Preparing and
	 * Playing states stop it and force the text visible so it is never left hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// Receivers
		private SetRingtoneReceiver ringtoneReceiver;
		private AudioServiceReceiver audioReceiver;
		private PlaylistManagerReceiver playlistReceiver;
		/**
		 * Local broadcasts only: the three receivers are registered with it in onStart and
		 * unregistered in onStop.
		 */
		private LocalBroadcastManager broadcastManager;

	// Lifecycle state
	private boolean playlistExpandable;
	/**
	 * Set when the framework retains state for a configuration change; cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only for a fresh launch that did not come from a notification; consumed once by
	 * setupAdapter or by the service connection, whichever first has both playlist and service.
	 */
	private boolean autoPlayPending;

	// List view's state
	protected RecyclerView recyclerView;
		protected LinearLayoutManager layoutManager;

	// Refresh & auto-play
	private MenuItem refreshItem;
	/**
	 * Progress on the refresh item was asked for before the menu item existed; onCreateOptionsMenu
	 * replays the request.
	 */
	private boolean refreshPending;
	/**
	 * Whether the menu keeps a refresh item at all; true only for a playlist that can be expanded
	 * from resources.
	 */
	private boolean refreshNeeded;
	/**
	 * Index from the launch intent's AutoPlayTrack extra, -1 for none; reset to -1 after one use.
	 */
	private int autoPlayTrack = -1;

	// Playback status views
	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
		private ImageButton playButton;
		private ImageButton pauseButton;
		private ImageButton stopButton;

	/**
	 * Display rotation captured in onCreate; stays -1 if no display was returned.
	 */
	private int rotation = -1;

	/**
	 * The view is looked up lazily and cached; callers set titleView to null after rotation or in
	 * onStop to force a fresh lookup, while statusText keeps the text even when no view exists.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Expanding the refresh action view shows progress; if the menu is not built yet the request
	 * is remembered in refreshPending and replayed by onCreateOptionsMenu.
	 */
	private void showRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void hideRefresh() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Lower-cases the fixed prefix and appends the suffix, so every call returns the same string.
	 */
	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * OK and Cancel both go to listener, which tells them apart by its which argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); dismissing the dialog by back press goes to
	 * cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);		// The second button uses the same listener
		builder.setOnCancelListener(cancelListener);

		builder.create().show();
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettings(final int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingItemId = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingItemId = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingType = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	/**
	 * Setting a ringtone also needs WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog or the
	 * system prompt is shown, with the pending type itself as request code, so
	 * onRequestPermissionsResult maps codes 1, 2 and 3 back to a type. With it, the ringtone is
	 * set at once. Menu type 3 becomes ringtone type 4 (alarm), matching ringtoneLabel's accepted
	 * types 1, 2 and 4.
	 */
	private void requestRingtoneAccess(int type, int itemId) {
		pendingType = type;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingItemId = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is read when the button is clicked, which is the
								// type stored when the dialog opened.
								ActivityCompat.requestPermissions(Radio162168.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
								break;
							default:
								pendingType = -1;
								pendingItemId = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingType = -1;
							pendingItemId = -1;
						}
					}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
			case 1:
				setRingtone(pendingItemId, 1);
				break;
			case 2:
				setRingtone(pendingItemId, 2);
				break;
			case 3:
				setRingtone(pendingItemId, 4);
				break;
			default:
				break;
			}

			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls back to
	 * the saved row. Auto-play here mirrors playbackConnection: whichever of the two runs with
	 * both playlist and service present consumes autoPlayTrack or autoPlayPending. Returns early
	 * without a list view.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio162168));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListIndex();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && not the same
				// playlist).
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1; // Only do it once
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same) {
					playTrack(0);
				}

				autoPlayPending = false; // Only do it once
			}
		}
	}

	/**
	 * Null or empty text shows nothing; the shared toast is created on first use.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Radio162168.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sources in order: the screen's playlist, then the service's mode, then SEQUENTIAL. The mode
	 * saved by setShuffleMode is not read back here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Writes the mode to our playlist and to the service's (they may be the same object), persists
	 * it with a synchronous commit, and toasts msg when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("PLAYLIST_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Unlike shuffle, the service hears about the repeat mode through setRepeatMode rather than a
	 * direct write to its playlist's field.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString("REPEAT_MODE", mode.name());
				prefEditor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Builds "title (album, artist, year)" with only the parts present, appends the uri for remote
	 * items, and wraps the result in R.string.listening_to. Example: title "T", artist "A", year
	 * "Y", no album, remote uri "u" gives "T (A, Y) u". Without a title the bare uri is used;
	 * without either the description is empty but the wrapper text remains.
	 */
	private String describeItem(AudioItem item) {
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					String detailsText = title + " (";

					if (hasAlbum) {
						detailsText += album;
						if (hasArtist) {
							detailsText += ", " + artist;
						}
						if (hasYear) {
							detailsText += ", " + year;
						}
					} else if (hasArtist) {
						detailsText += artist;
						if (hasYear) {
							detailsText += ", " + year;
						}
					} else if (hasYear) {
						detailsText += year;
					}

					title = detailsText + ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				description = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Accepts only ringtone types 1, 2 and 4; any other value throws IllegalArgumentException,
	 * which the caller does not catch.
	 */
	private String ringtoneLabel(int type) {
		int resId;

		switch (type) {
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		case 1:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(resId);
	}

	/**
	 * Only a phone type of NONE counts as no telephony; a missing TelephonyManager is treated as
	 * having it.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, not a live stream, and for
	 * type 1 a phone; the first failure shows a long toast and returns. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and answers with
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int pos, int type) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(pos)) {
					item = playlist.getItem(pos);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneLabel(type)), Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					if (!hasTelephony() && type == 1) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * The playlist itself goes to the manager through the static setCurrentPlaylist handoff; the
	 * intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.action.SAVE", null, this, Radio162168_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162168_playlist.json");
		Radio162168_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds a playlist shell with the current shuffle mode and repeat OFF, hands it to the
	 * manager, and asks it to fill the list from the four resource arrays and save the result as
	 * JSON. The answer arrives as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and both
	 * hide the refresh progress started here.
	 */
	private void expandPlaylist() {
		// Expand from the resources and save as JSON file
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio162168_PlaylistManager.class);

		String id = "radio_playlist_12";
		String playlistId = "Radio162168/" + id;

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = playlistId;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is this class's name, the same one the static playlist built in onCreate carries.
		expander.id = getClass().getName();

		Playlist expanded = expander.build();
		Radio162168_PlaylistManager.setCurrentPlaylist(expanded);

		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162168_track_files);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162168_track_titles);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162168_track_descriptions);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162168_track_types);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162168_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefresh();
	}

	/**
	 * Sets the index, then plays only if the adapter has an item there and the service is
	 * connected; with no service nothing is sent. The service gets this playlist before the PLAY
	 * intent, so the index refers to it. If the binding was lost, the same intent is used to bind
	 * again; otherwise the controls refresh at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
				startService(intent);

				titleView = null; // Force call to findViewById() in case of rotation

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlayback();
				}
			}
		}
	}

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, updating the seek bar and time; a
	 * position of -1 shows "0:00". It stops rescheduling once playback is not playing,
	 * refreshPlayback restarts it, and onStop removes pending runs from timeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormat.format(pos));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// Adapter callbacks
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position) {
		// Make a menu to appear on a long press
		if (playlist != null) {
			// Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
			// and the item id carries the list position, which onContextItemSelected reads back.
			// Only the info entry needs a non-null track.
			if (playlist.isValidIndex(position)) {
				AudioItem track = playlist.getItem(position);

				if (track != null) {
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also needs a phone, just as setRingtone refuses type 1
				// without telephony.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		// When play button is pressed
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics
		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio162168");
	}

	/**
	 * Reads the list position from the item id and the action from the group id; groups 11 to 19
	 * are handled here too, and unknown groups go to the superclass. An item id of -1 means no
	 * position and is passed straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Handle context menu item selection
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:		// Ringtone
			if (ringtoneAllowed) {
				// From API 23 the write-settings permission comes first; requestWriteSettings
				// resumes with requestRingtoneAccess through onActivityResult.
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (canWriteSettings()) {
						requestRingtoneAccess(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				} else {
					requestRingtoneAccess(1, position);
				}
			}
			break;
		case 2:		// Notification sound
			if (notificationAllowed) {
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (canWriteSettings()) {
						requestRingtoneAccess(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				} else {
					requestRingtoneAccess(2, position);
				}
			}
			break;
		case 3:		// Alarm sound
			if (alarmAllowed) {
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					if (canWriteSettings()) {
						requestRingtoneAccess(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				} else {
					requestRingtoneAccess(3, position);
				}
			}
			break;
		case 4:		// Share
			if (shareAllowed) {
				// Share item
				Intent shareIntent = null;

				int resId;

				if (playlist != null) {
					AudioItem audio = playlist.getItem(position);
					if (audio != null) {
						String description = describeItem(audio);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, ColorResolver.resolve(Radio162168.this, accentColor));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						resId = R.string.error_could_not_get_selected_item;
						Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
						toast.show();
					}
				} else {
					resId = R.string.error_no_playlist;
					Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
					toast.show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:		// Track info
			if (playlist != null) {
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					trackInfoItem = audio;
					// Opens the progress dialog; onPrepareDialog for id 3 starts the lookup for
					// trackInfoItem, so that field must be set before.
					showDialog(3);
				}
			}
			break;
		case 11:	// Download and play
			if (playlist != null) {
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					if (audio.isDownloadable() && !audio.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// play and reload pending intents do not match earlier ones with an equal
						// intent and get reused.
						int requestCode = IdGenerator.next();

						Playlist currentPlaylist = playlist;
						String title = audio.title;

						// The play request is wrapped in a PendingIntent and handed to the cache
						// service to fire later, carrying the index, player type 3, playlist id,
						// the manager's action prefix, an optional title and a pending reload of
						// the saved JSON file.
						Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio162168_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
						}

						// Add pending intent to reload the playlist
						Intent loadIntent = Radio162168_PlaylistManager.createLoadIntent(this, "Radio162168_playlist.json");
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Pending intent to play the desired track
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pending != null) {
							if (audioCache != null) {
								audioCache.startDownload(audio.uri, false, true, pending);
							} else {
								Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audio.uri);
								intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}

							// Analytics
							eventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio162168");
						} else {
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
			}
			break;
		case 12:	// Download
			if (playlist != null) {
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					if (audio.isDownloadable() && !audio.type.isLiveStream()) {
						if (audioCache != null) {
							audioCache.download(audio.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audio.uri);
							intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
		case 13:	// Cancel download
			if (playlist != null && audioCache != null) {
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					audioCache.cancelDownload(audio.uri);
				}
			}
			break;
		case 14:	// Play
		case 15:
			playTrack(position);

			// Analytics
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio162168");
			break;
		case 16:	// Pause
			// Only if this item is playing
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				// Pause and stop act only when the service's playlist is ours and the position is
				// its current index, so a menu on another row cannot pause or stop the track that
				// is playing.
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 17:	// Stop
			// Only if this item is playing
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case 18:	// Mark finished
			// Resets the item's stored progress to 0; if the item is the one playing, playback is
			// stopped first. Without the cache, nothing is reset unless the item was playing, and
			// the list is not redrawn.
			if (audioService != null && playlist != null) {
				// Is this item playing?
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameItem = false;
				if (thisPlaylist && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();

					if (audioCache != null) {
						audioCache.setProgress(playlist.getUri(position), 0);
					}
					sameItem = true;
				} else if (audioCache != null) {
					audioCache.setProgress(playlist.getUri(position), 0);
					sameItem = true;
				}

				if (sameItem) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			break;
		case 19:	// Delete cached file
			if (playlist != null) {
				AudioItem audio = playlist.getItem(position);
				if (audio != null) {
					if (audioCache != null) {
						audioCache.deleteCachedFile(audio.uri);
					} else {
						Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audio.uri);
						startService(intent);
					}
				}
			}
			break;
		default:	// Try the superclass
			return super.onContextItemSelected(item);
		}

		// Handled groups return true even when their guard skipped the action, so the event never
		// reaches the superclass.
		return true;
	}

	// Custom receivers
		public class AudioCacheServiceReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Nothing to do
			}
		}

		/**
		 * Receives the two SetRingtoneService result actions registered in onStart.
		 */
		public class SetRingtoneReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {

				} else if ("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action)) {

				}
			}
		}


		/**
		 * Reacts to the service's local broadcasts, but only while the service plays this
		 * playlist. Stopped resets time and seek bar and shows play, Preparing shows pause with
		 * zero time, Playing refreshes the display, Paused shows play and starts blinking; after
		 * any state change the list redraws so the row states follow.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (!isCurrentPlaying()) {
					// Don't update anything if this is not the playlist being displayed
					return;
				}

				if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
					intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

					// Player states
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// valueOf throws IllegalArgumentException for an unknown state name and
					// NullPointerException when the extra is missing.
					switch (state) {
					case Stopped:
						// Reset seek bar and time display
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						// Show play button
						updatePlayControls(false);

						// Stop blinking time
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// The title is blanked on stop unless it already shows the no-track text
						// or was never set.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}

						break;
					case Preparing:
						// Update status line
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}

						// Show pause button
						updatePlayControls(true);

						// Stop blinking time
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						// Set time text and seek bar to zero
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						break;
					case Playing:
						// Refresh the playback display
						refreshPlayback();

						// Show pause button
						updatePlayControls(true);

						// Stop blinking time
						if (blinker != null && timeView != null) {
							blinker.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;
					case Paused:
						// Show play button
						updatePlayControls(false);

						// Blink time while paused
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int pos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setTimeText(TimeFormat.format(pos));
					} else {
						int pos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(pos));
					}
				} else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. A non-empty update arriving while the service is
					// stopped blanks the title instead, unless the title currently reads no_track
					// or was never set.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					setTitleText(nowPlaying);
				} else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}

		/**
		 * The pause button is shown only when asked and this playlist is the one playing;
		 * otherwise play is shown. Buttons are looked up lazily and cached.
		 */
		private void updatePlayControls(boolean showPause) {
			boolean hasPlayback = false;
			if (showPause) {
				hasPlayback = isCurrentPlaying();
			}

			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				if (hasPlayback) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				if (hasPlayback) {
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.GONE);
				}
			}
		}

		// Hand the new playlist to the audio service, keeping the service's current track
		private void syncServicePlaylist(Playlist newPlaylist) {
			// When the service holds a different object for the same logical playlist, the new
			// list's index is pointed at the service's current item: the service list's own index
			// if it still names that item, else a lookup by item, then by uri. Example: service on
			// index 4 of the old object, whose item sits at index 6 of the reloaded list, gives 6.
			// A service on an unrelated playlist is left untouched.
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.ensureInitialized();
					// Compared with the field playlist, which both callers have already set to
					// newPlaylist.
					if (!servicePlaylist.isEqualTo((Object) playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}

						int index = servicePlaylist.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null) {
								index = newPlaylist.indexOf(serviceItem);
								if (index == -1) {
									index = newPlaylist.indexOf(serviceItem.uri);
								}
							} else {
								index = -1;
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					// The service's play state is copied so the rows show playing or paused
					// correctly.
					newPlaylist.playbackState = audioService.getState();
				}

				// Also reached when the service has no playlist, which then adopts the new one.
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 3;
			}
		}

		/**
		 * Handles the manager's replies: LOADED and EXPANDED install the new playlist, NOT_LOADED
		 * falls back to expanding from resources, and an expansion error hides the refresh
		 * progress.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if ("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Was the playlist playing?
					boolean currentPlaying = false;
					if (audioService != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						// A service without a playlist counts as playing ours; playlist here is
						// still the old list, read before it is replaced.
						currentPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
					}

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Make this the current playlist
					Playlist loadedPlaylist = Radio162168_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						// Repeat resets to OFF on each load, while shuffle carries over from the
						// previous playlist or the service.
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);

						// Reset the list adapter's playlist and refresh
						setupAdapter();
						// Saved right away, so the file holds the repeat and shuffle modes just
						// set.
						savePlaylistFile();

						if (currentPlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						refreshPlayback();

						if (audioService != null) {
							if (isCurrentPlaying()) {
								if (audioService.getState() == AudioService.PlaybackState.Paused) {
									if (blinker != null) {
										blinker.start();
									}
								}
							}
						}
					}
				} else if ("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No saved playlist was available, so the list is built from the resource
					// arrays instead.
					expandPlaylist();
				} else if ("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Was the playlist playing?
					boolean currentPlaying = false;
					if (audioService != null) {
						Playlist currentPlaylist = audioService.getPlaylist();
						currentPlaying = currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist);
					}

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Make this the current playlist
					Playlist expandedPlaylist = Radio162168_PlaylistManager.getCurrentPlaylist();
					if (expandedPlaylist != null) {
						playlist = expandedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);

						// Reset the list adapter's playlist and refresh
						setupAdapter();

						if (currentPlaying) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

					hideRefresh();
				} else if ("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				} else if ("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.ERROR".equals(action)) {
					String status = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf throws for an unknown status name; ERROR_EXPANDING is the only
						// status that has an effect.
						PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
						switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
						}
					}
				}
			}
		}


	// General lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved dialog and refresh state, then picks the
		// playlist source. If the manager is idle, an expandable playlist is loaded from JSON and
		// a non-expandable one is built synchronously from resources; if the manager is busy, its
		// broadcast delivers the list later.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio162168_activity_title);

		// Inflate the radio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ColorResolver.resolve(this);
		}

		boolean showingDialog = false;
		boolean fromNotification = false;

		if (savedInstanceState != null) {
			// Restore state after re-creation
			showingDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingDialog;
			// Read under the same "LastBad7Html" key that onSaveInstanceState writes; both sides
			// must change together.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running at save time counts as a showing dialog, which also sets
			// the playlist max age to 0.
			if (trackInfoItem != null) {
				showingDialog = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// Check for auto play and whether launched from a notification
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// Launching from a notification never auto-plays, nor does re-creation, since
			// savedInstanceState is then non-null.
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play if just launched the activity
		autoPlayPending = savedInstanceState == null && !fromNotification;

		if (!Radio162168_PlaylistManager.isLoadingOrExpanding(this)) {
			// playlistExpandable true means the playlist can be expanded from the resources
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio162168_track_types, R.array.Radio162168_track_files);
			if (playlistExpandable) {
				// Async load of playlist
				refreshNeeded = true;
				// Passed to the manager as its maximum age: 86400000 ms, that is 24 hours, on a
				// normal start, 0 when a track info dialog was open.
				long maxAgeMs = !trackInfoShowing && !showingDialog ? 86400000L : 0L;
				loadPlaylist(maxAgeMs);
			} else {
				// Build a static playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Radio162168.this);
				expander.key = "Radio162168/radio_playlist_12";
				Playlist.PlaylistExpander resourceExpander = expander
						.fromResources(this, R.array.Radio162168_track_files, R.array.Radio162168_track_titles, R.array.Radio162168_track_descriptions, R.array.Radio162168_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				// Built synchronously, so setupAdapter can show it at once without waiting for a
				// manager broadcast.
				playlist = resourceExpander.build();

				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio162168_track_types, R.array.Radio162168_track_files);
				// On re-creation both flags come from the bundle; on a fresh start they are
				// computed here.
				refreshNeeded = playlistExpandable;
			}

			if (Radio162168_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);

		// Orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the theme's toolbar color until a swatch arrives through
		// onToolbarSwatchReady.
		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Advertisement
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The scroll offset is read from the dialog only while it shows; otherwise the key is not
		// written and onCreate restores 0.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the framework retains state across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Compares logical identity (isSamePlaylist), not object identity; false when either side is
	 * missing. Most UI updates from the service are gated on it.
	 */
	private boolean isCurrentPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while the first one is still connecting.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, Radio162168.this, AudioService.class);
			intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache is started, so that it outlives the screen while it downloads, and bound.
		if (!cacheBound) {
			Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
			startService(cacheIntent);
			// bindService's return value marks the cache as bound at once, before the callback, so
			// onStop unbinds even if the connection never arrived.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register audio service receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register set ringtone service receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver= new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Register playlist manager service receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Draws the current state right away when the service is still connected from an earlier
		// start.
		refreshPlayback();
	}

	/**
	 * Acts only for this playlist: updates the title (only when the title view needs a fresh
	 * lookup), the time and the buttons, and while playing restarts the 1 s progress loop after
	 * removing any pending run so just one loop is active.
	 */
	private void refreshPlayback() {
		if (audioService != null && isCurrentPlaying()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				setTimeText(pos != -1 ? TimeFormat.format(pos) : "0:00");

				// Keep the progress updating while playing
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayControls(audioService.isPlaying());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}

		// Saves only expandable playlists, and only while the manager is not already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio162168_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Also covers a bind still in progress, since bindRequested is set before the
			// connection arrives.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefresh();
	}

		@Override
	public void onPause() {
		super.onPause();
		// The visible row and the playlist's state and index are written on every pause, so a
		// later restoreListIndex can scroll back.
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning from the background reloads according to the manager's last status: EXPANDED
		// re-expands, SAVED reloads with a one-day max age, and other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Radio162168_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

		@Override
		public void onDestroy() {
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
			}
			trackInfoItem = null;
			// onStop has already unbound the service; this only drops the reference.
			audioService = null;

			super.onDestroy();
		}

		@Override
		protected void onUserLeaveHint() {
		}


	// Content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
	 * dialog's scroll. 5400 has nothing left to do here.
	 */
	static void showStreamInfo(Radio162168 radio, AudioItem item, ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Clears the lookup so the next showDialog(3) starts fresh and the progress dialog's cancel
	 * listener finds no task.
	 */
	static void clearTrackInfoLookup(Radio162168 radio) {
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
	}

	static void resetTrackInfoScroll(Radio162168 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void access$5400(Radio162168 radio) {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Stores the first fully visible row (0 if none) and the playlist's playback state and current
	 * index in the activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", index);

					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playbackState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefEditor.commit();
				}
			}
		}
	}

	/**
	 * Falls back to row 0 when nothing was saved.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The refresh item is kept only for expandable playlists; a progress request made before the
	 * menu existed is replayed here through showRefresh.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shuffle items leave handled false, so after changing the mode the item also reaches the
	 * superclass; repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle toolbar button action
		boolean handled = false;

		switch(item.getItemId()) {
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,  audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Save the current index and update the JSON with an expanded copy of the playlist
			saveListState();
			expandPlaylist();

			// Analytics
			eventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio162168");

			handled = true;
			break;
		case R.id.share: {
			String trackTitle = "";
			// Shares the service's now-playing text when a track is loaded, plus the uri for
			// remote items; that track may belong to another playlist.
			if (audioService != null && audioService.hasTrack()) {
				// Share what is currently playing
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem song = audioService.getCurrentItem();
				if (song != null && song.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += song.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackTitle = describeItem(playlist.getCurrentItem());
			}

			String shareText = trackTitle;
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, ColorResolver.resolve(Radio162168.this, accentColor));
			}

			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio162168_activity_title);
	}

		@Override
		protected boolean isDetailActivity() {
			return false;
		}

		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}

		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}

		@Override
		protected boolean isParentReachable() {
			return activityHelper.isReachable(Radio162168.this, "material");
		}

		/**
		 * Request codes are the pending types 1, 2 and 3 chosen in requestRingtoneAccess; code 3
		 * sets type 4 (alarm). Pending state is cleared whatever the result, including denials and
		 * unknown codes.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}

			pendingType = -1;
			pendingItemId = -1;
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Code 50 is the return from the write-settings screen; the permission is checked
			// again and, if granted, the storage step follows for the stored request.
			switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingItemId != -1) {
						requestRingtoneAccess(pendingType, pendingItemId);
					}
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
			default:
				break;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}

		// Play control buttons
		@Override
	public void onClick(View v) {
		// Play resumes from the playlist's current index (0 without a playlist) after giving the
		// service this playlist. Prev and next go to the service only when it plays this playlist;
		// otherwise they just move the local current index and redraw the rows.
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				String category = "Radio";

				getActivityTitleForAnalytics();
				String label = "Radio162168";

				Analytics.trackEvent(category, "Play", label);
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
 				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isCurrentPlaying()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.next) {
			if (isCurrentPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// The playlist's current repeat mode decides the next one.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}

		/**
		 * Dialog 2 shows track info and is filled in onPrepareDialog; dialog 3 is the spinner
		 * shown while info loads. Cancelling dialog 3 cancels the task and removes the dialog, so
		 * it is built again next time.
		 */
		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			ProgressDialog progressDialog;
			android.support.v7.app.AlertDialog.Builder dialogBuilder;

			switch (id) {
			case 2:		// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
					});
				dialog = dialogBuilder.create();
				break;

			case 3:		// Getting track info
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
			}

			return dialog;
		}

		@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:	// Track info
			// Filled only while trackInfoShowing; each field's heading, divider and text are shown
			// or hidden together depending on whether the field is empty.
			if (!trackInfoShowing || trackInfoView == null) {
				break;
			}

			// Set track title
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title;
				if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
					title = getString(R.string.track_has_no_title);
				} else {
					title = trackInfoTitle;
				}
				titleText.setText(title);
			}

			// Show artist
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}

			// Show album
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}

			// Show year
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}

			// Show shoutcast
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}

			// Show description
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the scroll position
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll happens after the new text has been laid out.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}

			break;

		case 3:
			// Run the async task to get the audio stream info
			final AudioItem item = trackInfoItem;
			// Picks a lookup by item kind: live streams use StreamInfoTask unless isNewBadHtml
			// rejects the uri, in which case the info shows at once from the item alone; assets
			// read embedded tags through an AssetFileDescriptor; anything else fetches remote
			// metadata. Results come back through the callbacks to showTrackInfo.
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						// Shows the info; a failed lookup records the uri so the next request skips the fetch.
						StreamInfoTask.DownloadCallback callback = new Radio162168$15(this, item);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback trackInfoCallback = new Radio162168$16(this, item);

					if (item.isAsset()) {
						// Run the async task to get the embedded audio info
						AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = assetInfoTask;
						try {
							// Bundled audio file
							String fileName = item.uri;
							String path = playlist != null ? playlist.folder : null;
							// Assets sit under the playlist folder when one is set; example:
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (path != null && !"".equals(path)) {
								fileName = path + "/" + fileName;
							}
							AssetFileDescriptor afd = this.getAssets().openFd(fileName);
							assetInfoTask.execute(new AssetFileDescriptor[] {afd});
						} catch (IOException ioe) {
							ioe.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (handler != null) {
								// Show the item's own info
								handler.post(new Radio162168$17(this, item));
							}
						}
					} else {
						// Run the async task to get the remote audio metadata
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoCallback);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// Nothing to show
				if (handler != null) {
					// With no item, the progress dialog goes with a toast, on a later turn.
					handler.post(new Radio162168$18(this));
				}
			}
			break;
		}
	}

	/**
	 * Clears the lookup, then on the main thread swaps the progress dialog for the info dialog.
	 * Shoutcast data, when present, adds the song title under the item title and a five-line
	 * summary of status, listeners and bitrate; artist, album and year are always blanked here.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Shoutcast metadata if available
					if (info != null && info != ShoutcastInfo.empty()) {
						// info is compared with ShoutcastInfo.empty() by reference (!=), not with
						// equals.
						String nl = System.getProperty("line.separator");

						final String title;
						if (info.getSongTitle().length() > 0) {
							title = audioItem.title + nl + nl + info.getSongTitle();
						} else {
							title = audioItem.title;
						}
						trackInfoTitle = title;

						// A status of 0 reads as offline; any other value reads as online.
						String sta = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String lis = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String pea = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String max = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bit = getString(R.string.metadata_bitrate, info.bitrate);
						String shoutcastInfo = sta + nl + lis + nl + pea + nl + max + nl+  bit;
						trackInfoShoutcast = shoutcastInfo;
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * False for a null uri or for the one stored in lastBadHtml; example: with "u1" stored, "u1"
	 * gives false and "u2" gives true.
	 */
	private boolean isNewBadHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162168.PlaylistManager.action.LOAD", null, Radio162168.this, Radio162168_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162168_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

}
