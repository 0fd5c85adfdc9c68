/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService, while
 * AudioCacheService keeps each row's cache record. Both services are bound in onStart and unbound
 * in onStop; play, pause, stop and download requests go to them as started-service intents. The
 * playlist is built straight from resource arrays or, when it is expandable, loaded and expanded
 * by Radio257056_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * applies. Player changes arrive the same way: AudioServiceReceiver updates the title, time, seek
 * bar and play/pause buttons, and CacheSyncTask reconciles the cache records in the background.
 * Sound-setting requests from the context menu pass through the write-settings and storage
 * permission steps, with the pending request held in two fields meanwhile.
 */
package com.mivorio.dev335074.app379109;

import android.Manifest;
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
import android.media.RingtoneManager;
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

public class Radio257056 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it about the "material" key.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Used by restoreScrollPosition and saveListState to restore and record the first visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Registered in onStart and set back to null in onStop, so the null test in onStart keeps it
	 * from being registered twice.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Swatch colour from onToolbarSwatchReady, also painted onto the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * True only on a fresh launch that did not come from a notification; the first of the service
	 * connection or refreshPlaylistAdapter to see it plays track 0 and clears it.
	 */
	private boolean startPlayback;

	private boolean serviceBound=false;

	/**
	 * Item whose track info is being fetched for dialog 3; it is saved in onSaveInstanceState so a
	 * recreated activity can start the lookup again.
	 */
	AudioItem pendingItem;

	/**
	 * Defaults kept until applyThemeColors replaces them with toolbar-theme or swatch colours.
	 */
	private int primaryTextColor=0xDFFFFFFF;
	private int secondaryColor=0xDFFFFFFF;

	/**
	 * Track-info dialog state: fillStreamTrackInfo or the saved bundle fills these strings, and
	 * onPrepareDialog shows each non-empty one.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * When a live stream's uri equals this value, onPrepareDialog skips the stream lookup and
	 * shows empty stream info; volatile, so a write on one thread is seen by the others.
	 */
	volatile String lastBadUrl;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean refreshNeeded;

	/**
	 * Records that the refresh spinner was asked for before the menu item existed, so
	 * onCreateOptionsMenu can start it later; also kept across recreation.
	 */
	private boolean refreshSpinning;

	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the bound cache service of its
	 * round.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Taken from the binder on connection; it is kept after unbinding and cleared only in
	 * onDestroy, so every user checks it for null.
	 */
	private AudioService audioService;

	private AudioCacheService cacheService;

	private AsyncLoadTask serviceTask;
	private boolean cacheBound;

	/**
	 * True from the bindService call until onStop, so onStart does not bind again while a
	 * connection is still pending.
	 */
	private boolean serviceBinding=false;

	/**
	 * The three sound flags start false and sharing starts true; they gate both the context-menu
	 * entries and the matching actions in onContextItemSelected.
	 */
	private boolean ringtoneAllowed;

	private boolean notificationSoundAllowed;

	private boolean alarmSoundAllowed;

	private boolean shareAllowed;

	/**
	 * Refresh menu item, or null when the menu has none; the spinner helpers expand and collapse
	 * its action view.
	 */
	private MenuItem refreshMenuItem;
	private boolean shareMenuShown;

	/**
	 * Flipped by the blinker runnable on each run to alternate the time text between shown and
	 * hidden.
	 */
	private boolean blinkVisible;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private boolean playlistExpandable;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it, which is the
	 * main thread for an activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * -1 means no colour yet; onCreate resolves it with ColorResolver.
	 */
	int accentColor = -1;

	private TextView currentTimeView;

	/**
	 * Starts blinking the elapsed time while the player is paused on this playlist and is stopped
	 * on any other state.
	 */
	private BlinkController marqueeBlinker;

	/**
	 * Self-rescheduling runnable that refreshes the elapsed time once a second while the player is
	 * playing.
	 */
	private Runnable progressUpdater;

	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation;

	private ServiceConnection playbackConnection;

	private ServiceConnection cacheConnection;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once,
	 * like startPlayback, but it takes priority over it.
	 */
	private int autoPlayTrack;

	Playlist playlist;

	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * Last text given to setTrackTitle, saved in the instance state and compared with the no_track
	 * string when the player stops.
	 */
	private String statusText;

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist position of a sound request
	 * waiting on a permission; both are -1 when nothing is waiting.
	 */
	private int pendingRequestCode;

	private int pendingRequestArg;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode;

	/**
	 * One toast reused by showToast, so a new message replaces the old text instead of queueing
	 * behind it.
	 */
	private Toast toast;

	/**
	 * Sets the field defaults and builds the callbacks the activity shares: the blinker runnable,
	 * the playback and cache service connections and the progress updater, each capturing this
	 * instance.
	 */
	public Radio257056() {
		super();
		this.accentColor = -1;
		this.pendingRequestCode = -1;
		this.pendingRequestArg = -1;
		this.playerMode = PlayerType.STREAM;
		this.toast = null;
		this.primaryTextColor = 0xDFFFFFFF;
		this.secondaryColor = 0xDFFFFFFF;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = false;
		this.notificationSoundAllowed = false;
		this.alarmSoundAllowed = false;
		this.shareAllowed = true;
		this.shareMenuShown = true;
		this.blinkVisible = false;
		// Does nothing until the time view has been found; after that each run toggles its
		// visibility, which gives the blink when the controller repeats it.
		this.marqueeBlinker = new BlinkController(new Runnable() { public void run() { if (currentTimeView != null) {currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE); blinkVisible = !blinkVisible;}
					}
				});

		this.displayRotation = -1;
		this.autoPlayTrack = -1;
		// Connection to AudioService, used by onStart and by playTrack when no binding is in place
		// yet.
		this.playbackConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName svc, IBinder binder) {
				// The service comes from the binder's reference; the null checks below cover the
				// case where it yields no service.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				// syncPlayerUi only changes the screen when the service holds this activity's
				// playlist.
				serviceBound=true; syncPlayerUi();
				if (audioService != null) {
					// Receivers are unregistered while stopped, so a pause that happened meanwhile
					// produced no broadcast here; the blinker is restarted from the service's
					// current state instead.
					if (isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (marqueeBlinker != null) {
								marqueeBlinker.start();
							}
						}
					}
				}
				// An empty service gets this playlist; a service on the same list keeps its own
				// instance, which this screen and the adapter then adopt so indices and state
				// match what is playing; a service on another list is left alone.
				if (playlist != null && audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}

					// Starting is allowed only when the player is stopped, or paused on a
					// different list, so a track this screen's list is already playing or pausing
					// is never restarted.
					boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// Both requests are cleared even when canStart is false, so a launch can
					// auto-play at most once.
					if (autoPlayTrack >= 0) {
						if (canStart) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack=-1;
						startPlayback=false;
					} else if (startPlayback) {
						if (canStart) {
							playTrack(0);
						}
						startPlayback=false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName svc) {
				// Only the flag is cleared; audioService keeps its old reference until onDestroy.
				serviceBound=false;
			}
		};

		// Connection to AudioCacheService; once bound it opens the cache data files and then
		// starts a CacheSyncTask.
		this.cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName svc, IBinder binder) {
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheBound = true;
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadAndMerge("Radio257056_cache.dat");
				// With the cache at hand, the rows' cache states are brought up to date.
				cacheSyncTask = new CacheSyncTask();
				// host must be set before execute, since doInBackground reads the playlist and
				// both services through it straight away.
				cacheSyncTask.host = Radio257056.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName svc) {
				cacheBound = false;
				serviceTask=null;
			}
		};

		// Each run reads the player position once; it posts itself again 1000 ms later only while
		// the service reports playing, so pausing or stopping ends the chain by itself.
		this.progressUpdater = new Runnable() {
			@Override
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int pos = audioService.getPosition();
						// A position of -1 is shown as 0:00.
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTimeText(TimeFormat.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							// Posted on the seek bar when there is one, otherwise on the time view
							// below.
							seekBar.postDelayed(this, 1000);
						}
					} else {
						int pos = audioService.getPosition();
						if (pos != -1) {
							setCurrentTimeText(TimeFormat.format(pos));
						} else {
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(this, 1000);
						}
					}
				}
			}
		};


	}

	/**
	 * Builds the share text for an item: the title, then album, artist and year that are
	 * non-empty, comma-separated in brackets, then the uri for remote items. For title "Morning",
	 * empty album, artist "Ann", year "1999" the name is "Morning (Ann, 1999)", which is passed to
	 * the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String name="";
		if (item != null) {
			name = item.title;
			if (name != null && name.length() > 0) {
				boolean album = item.album != null && item.album.length() > 0;
				boolean artist = item.artist != null && item.artist.length() > 0;
				boolean year = item.year != null && item.year.length() > 0;
				if (album || artist || year) {
					name += " (";
					if (album) {
						name += item.album;
						if (artist) {
							name += ", " + item.artist;
						}
						if (year) {
							name += ", " + item.year;
						}
					} else if (artist) {
						name += item.artist;
						if (year) {
							name += ", " + item.year;
						}
					} else if (year) {
						name += item.year;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0){
				name = item.uri;
			} else {
				name = "";
			}
		}
		return Radio257056.this.getString(R.string.listening_to, name);
	}

	/**
	 * Second permission step for setting a sound: records the request, then either acts at once or
	 * asks for storage write permission, using the sound type as the request code so
	 * onRequestPermissionsResult can tell the three types apart.
	 */
	private void setSoundWithPermission(final int type, final int position) {
		this.pendingRequestCode = type;
		this.pendingRequestArg = position;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permission != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains first; OK requests
			// the permission, while Cancel, any other button or dismissal drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okLsnr = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Radio257056.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingRequestArg = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelLsnr = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), okLsnr, cancelLsnr);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission already held: types 1, 2 and 3 map to the ringtone, notification and
			// alarm types; any other value does nothing, and the pending request is cleared either
			// way.
			switch (type) {
				case 1:
					setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button id; the
	 * cancel listener covers back presses and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okLsnr, DialogInterface.OnCancelListener cancelLsnr) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okLsnr)
				.setNegativeButton(android.R.string.cancel, okLsnr)
				.setOnCancelListener(cancelLsnr)
				.create().show();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist no older than maxAge
	 * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.LOAD", null, this,
				Radio257056_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio257056_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Clears the lookup state at once and posts the dialog work to the handler, so it runs on the
	 * main thread after the current work: the progress dialog is removed, the fields filled, the
	 * scroll reset and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * With real stream info, the title gets two line breaks and the current song appended, and a
	 * five-line block lists online status, current and unique listeners, peak and maximum
	 * listeners and bitrate; otherwise only the item title is used.
	 */
	private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcast;
		// The second test compares references with the object ShoutcastInfo.empty() returns.
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are emptied so onPrepareDialog hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The pause button shows only when playing is true and the service holds this playlist; in
	 * every other case the play button shows. Buttons are looked up lazily and skipped if absent.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean eitherPausedOrPlaying = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!eitherPausedOrPlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (eitherPausedOrPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null urls count as not new, so no stream lookup starts for them.
	 */
	private boolean isNewBadUrl(String url) {
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * First permission step for setting a sound on API levels that need it: after confirmation it
	 * opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult picks up to continue with setSoundWithPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int position) {
		this.pendingRequestCode = type;
		this.pendingRequestArg = position;
		DialogInterface.OnClickListener okLsnr = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_NEGATIVE :
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingRequestArg = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelLsnr = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), okLsnr, cancelLsnr);
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}


	/**
	 * An accentColor of -1 takes the primary colour from the toolbar theme, if the theme declares
	 * one; any other value is used as given. The play, pause and stop icons and the title and time
	 * texts are tinted with the result.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			primaryTextColor=accentColor;
		}
		secondaryColor=primaryTextColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					primaryTextColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView v = (TextView)findViewById(R.id.track_title);
		if (v != null) {
			v.setTextColor(primaryTextColor);
		}

		v = (TextView)findViewById(R.id.time_current);
		if (v != null) {
			v.setTextColor(primaryTextColor);
		}

		ImageView v2 = (ImageView)findViewById(R.id.stop);
		if (v2 != null) {
			v2.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream and, for ringtones only, the device has phone hardware;
	 * each failure shows a long toast. On success SetRingtoneService gets the item, the playlist
	 * folder and the sound type.
	 */
	private void setItemAsSound(int position, int soundType) {
		boolean isExternalStorageMounted = Radio257056.isExternalStorageMounted();
		if (isExternalStorageMounted) {
			AudioItem item = null;
			if (playlist != null) {
				item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean hasPhoneHardware = hasPhoneHardware();
						if (!hasPhoneHardware && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Remembers the text for the saved state and looks the view up lazily, so it works before and
	 * after the view is found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then plays only when the adapter has an item at that index and
	 * the service is known. The play intent is sent with startService, so the service runs on its
	 * own terms rather than only while bound.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent i = new Intent(audioService.getPlayAction(), null, Radio257056.this, audioService.getClass());
			i.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
			startService(i);
			// Clearing the cached view makes syncPlayerUi set the title again from the service's
			// now-playing text.
			trackTitleView = null;
			// Without a binding the connection callback refreshes the screen once connected; with
			// one the refresh happens now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by setItemAsSound and throws
	 * IllegalArgumentException for any other value.
	 */
	private String getSoundTypeLabel(int soundType) {
		int stringResId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringResId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringResId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringResId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringResId);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Its onReceive does nothing with the broadcasts it gets.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player broadcasts to the screen, but only while the service holds this activity's
	 * playlist; otherwise every broadcast is ignored. TRACK_CHANGED is in the filter but has no
	 * branch here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
			RecyclerView.Adapter adapter;
			if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
				intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
				// valueOf requires the STATE extra to be an exact PlaybackState name; a missing or
				// unknown name throws.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Stopped resets the seek bar and time, shows the play button and ends any
					// blinking with the time left visible, since the blinker may have hidden it;
					// the title is cleared unless it already shows no_track.
					case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}

							setCurrentTimeText("0:00");

							updatePlayPauseButtons(false);
							if (marqueeBlinker != null && currentTimeView!=null) {
								marqueeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Playing: {
						syncPlayerUi();
							updatePlayPauseButtons(true);
							if (marqueeBlinker != null && currentTimeView != null) {
								marqueeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// Paused shows the play button and blinks the time, matching what the service
					// connection does on reconnecting to a paused player.
					case Paused: {
							updatePlayPauseButtons(false);
							if (marqueeBlinker != null) {
								marqueeBlinker.start();
							}
						}
						break;

					// Preparing shows the service's now-playing text and the pause button, and
					// resets the position to 0:00 before playback begins.
					case Preparing: {
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (marqueeBlinker != null && currentTimeView != null) {
								marqueeBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
						}
						break;

					default:
						break;
				}
				// After any state change the rows are redrawn so their per-track state follows the
				// player.
				adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra defaults to 0 when absent.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			} else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; while the player is stopped and the title shows
				// something else, the new text is replaced by an empty one, as in the Stopped
				// case.
				if (trackText==null || trackText.length()==0) {
					trackText = getString(R.string.no_track);
				} else if (audioService!= null && audioService.getState()==AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					trackText = "";
				}
				setTrackTitle(trackText);
			} else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
				String err = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
				// A null message leaves the title as it is.
				if (err != null) {
					setTrackTitle(err);
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's result broadcasts; both branches are empty, so neither
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Runs off the main thread and reconciles every playlist item's cache record with the files on
	 * disk and the player's state; it returns true when any record changed so onPostExecute can
	 * redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio257056 host;

		@Override
		protected Object doInBackground(Object[] params) {
			final Playlist list = host.playlist;
			final AudioService playerService = host.audioService;
			boolean result = false;

			// With no playlist or no bound cache service it returns false and changes nothing.
			if (list == null || host.cacheService == null) {
				if (list != null) {
					if (host.cacheService != null) {
					}
				}

				return result;
			}
			boolean useCache = CacheSettings.isCacheEnabled();
			boolean downloadQueue = CacheSettings.isAutoDownloadEnabled();
			boolean isPlaylistPlaying;
			int listSize;
			if (playerService != null) {
				isPlaylistPlaying = list.isSamePlaylist(playerService.getPlaylist());
				// When the service plays another list, an empty item stands in, so no item counts
				// as current.
				AudioItem current = isPlaylistPlaying ? playerService.getCurrentItem() : AudioItem.empty();
				listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					// Checked on every item, so the cancellation in onStop ends the loop early.
					if (isCancelled()) {
						break;
					}
					AudioItem item = list.getItem(i);
					if (item != null) {
						String file = item.uri;
						boolean isCurrent = item.isSameAs(current);
						if (host.cacheService.containsItem(file)) {
							CacheItem cacheItem = host.cacheService.getCacheItem(file);

							// A record marked downloaded whose file name is empty, whose file is
							// gone or which exists while caching is disabled is marked not
							// downloaded; for example, with caching off every downloaded record is
							// reset.
							if (cacheItem.downloaded) {
								boolean exists;
								exists = useCache && host.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (!exists) {
									host.cacheService.setDownloaded(file, false);
									result = true;
								}
							} else {
								// A record in state DOWNLOADED without the downloaded flag is
								// settled the other way: a present file sets the flag, otherwise
								// the state falls back to NONE.
								switch (cacheItem.state) {
									case DOWNLOADED:
										if (useCache && host.cacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {

											host.cacheService.setDownloaded(file, true);
										} else {
											host.cacheService.setStatus(file, CacheItem.CacheState.NONE);
										}
										result = true;
										break;
								}
							}
							// Queued items start downloading only when auto-download is on and the
							// item is downloadable and not a live stream; a PLAYING or STREAMING
							// record for anything but the current item of this list becomes
							// STOPPED.
							switch (cacheItem.state) {
								case QUEUED:
									if (downloadQueue) {
										if (item.isDownloadable() && !item.type.isLiveStream()) {
											host.cacheService.download(item.uri);
										}
									}
									break;

								case PLAYING:
								case STREAMING:
									if (!isPlaylistPlaying || !isCurrent) {
										host.cacheService.setStatus(file, CacheItem.CacheState.STOPPED);
										result = true;
									}
									break;
							}
						}
						// The current item's state is then set from the player: STREAMING or
						// PLAYING while playing, PAUSED while paused; a stopped player leaves it
						// unchanged.
						if (isPlaylistPlaying && isCurrent) {
							if (playerService.isPlaying()) {
								if (playerService.isStreaming()) {
									host.cacheService.setStatus(file, CacheItem.CacheState.STREAMING);
								} else {
									host.cacheService.setStatus(file, CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (playerService.isPaused()) {
								host.cacheService.setStatus(file, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
			} else {
				// Without a player service only the file-based checks run; no play-state records
				// are touched.
				listSize = list.size();
				for (int i = 0; i < listSize; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = list.getItem(i);
					if (item != null) {
						String file = item.uri;
						if (host.cacheService.containsItem(file)) {
							CacheItem cacheItem = host.cacheService.getCacheItem(file);
							if (cacheItem.downloaded) {
								boolean exists;
								exists = useCache && host.cacheService != null && cacheItem.fileName != null
										&& cacheItem.fileName.length() > 0
										&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (exists) {
								} else {
									host.cacheService.setDownloaded(file, false);
									result = true;
								}
							} else {
								switch (cacheItem.state) {
									case DOWNLOADED:
										if (useCache && host.cacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& (new File(host.cacheService.getFilePath(cacheItem.fileName))).exists()) {

											host.cacheService.setDownloaded(file, true);
										} else {
											host.cacheService.setStatus(file, CacheItem.CacheState.NONE);
										}
										result = true;
										break;
								}
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled task does not touch the views; otherwise the Boolean from doInBackground
			// decides whether the rows are redrawn.
			if (isCancelled()) {
				return;
			}
			Boolean wasChanged = (Boolean) result;
			if (wasChanged.booleanValue()) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's broadcasts: loaded and expanded lists replace this screen's
	 * playlist, a failed load falls back to expanding, and an expand error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it asks whether the service had no
				// list or the old list of this screen.
				boolean hasPlayback = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				// The current repeat and shuffle modes are carried over to the new list.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio257056_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// A freshly loaded list is saved right away; the expanded branch skips this
					// since the expand request already asks the manager to save.
					savePlaylist();

					if (hasPlayback && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					if (audioService != null) {
						if (isPlaylistPlaying()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (marqueeBlinker != null) {
									marqueeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved list could not be loaded, so it is rebuilt by expanding from the
				// resource arrays.
				reloadPlaylist();
			} else if ("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasPlayback = (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio257056_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					if (hasPlayback && audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager has no current playlist.
				hideRefreshSpinner();
			} else if ("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
				PlaylistStatus oldStatus = null;
				if (status != null) {
					// valueOf requires STATUS to be an exact PlaylistStatus name; only
					// ERROR_EXPANDING changes the screen.
					oldStatus = PlaylistStatus.valueOf(status);
					switch (oldStatus) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the service, keeping the service's current track and state when it plays the same list.
	private void syncServicePlaylist(Playlist newList) {
		// Does nothing without a service or a new list; when the service has no list it simply
		// receives the new one.
		if (audioService != null && newList != null) {
			Playlist curList = audioService.getPlaylist();
			if (curList != null) {
				Playlist.ensureInitialized();
				// Callers assign playlist = newList first, so this compares the service's list
				// with the new one; an equal list skips the index search.
				if (!curList.isEqualTo(playlist)) {
					// A service playing a different list is left untouched, and nothing is handed
					// over.
					if (!curList.isSamePlaylist(newList)) {
						return;
					}
					// The target is the service list's current index if that slot still holds the
					// playing item, otherwise the playing item's position in the new list, found
					// by item and then by uri. For example, a track playing at index 4 that sits
					// at index 2 in the new list gives 2.
					int targetTrack = curList.getCurrentIndex();
					if (targetTrack == -1 || !AudioItem.areSame(curList.getItem(targetTrack),
							audioService.getCurrentItem())) {
						AudioItem trk = audioService.getCurrentItem();
						if (trk != null) {
							targetTrack = newList.indexOf(trk);
							if (targetTrack == -1) {
								targetTrack = newList.indexOf(trk.uri);
							}
						} else {
							targetTrack = -1;
						}
					}

					// A target of -1 or out of range leaves the new list's current index as it
					// was.
					if (newList.isValidIndex(targetTrack)) {
						newList.setCurrentIndex(targetTrack);
					}
				}
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on first use and otherwise points it at the current playlist, then
	 * restores the saved scroll position and performs any pending auto-play under the same rule as
	 * the service connection.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio257056.this, this, this, playlist, R.layout.audio_list_row_radio257056));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		// Runs only when the service is known; otherwise the auto-play request waits for the
		// connection callback.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!isSamePlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlayback){
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && (!isSamePlaylist))) {
					playTrack(0);
				}
			} else {
				// Returning here keeps startPlayback untouched when no auto-play was requested.
				return;
			}
			startPlayback = false;
		}
	}

	/**
	 * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll position goes to
	 * the activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved preference wins, then the playlist's mode, then the service's, then SEQUENTIAL. A
	 * saved value that is not a ShuffleMode name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to the first row when nothing was saved.
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as
			// 0. commit writes synchronously before returning.
			final int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int firstVisible = pos == RecyclerView.NO_POSITION ? 0 : pos;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether it is playing, paused or stopped, and
	 * false when either side is missing.
	 */
	private boolean isPlaylistPlaying() {
		boolean sameList = (audioService != null && playlist != null)
				&& (playlist.isSamePlaylist(audioService.getPlaylist()));
		return sameList;
	}

	/**
	 * Read only from the playlist, OFF without one.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Below Android M no permission is needed, so it is always true there.
	 */
	private boolean canWriteSettings() {
		boolean res = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			res = Settings.System.canWrite(this);
		}
		return res;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasPhoneHardware() {
		final TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware; otherwise any phone type except
		// NONE does.
		return (telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Menu items carry the playlist position as their item id and the action as their group id; an
	 * id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		} else {

			boolean handled = true;
			// Groups 1 to 3 set a sound: without write-settings permission the request goes
			// through requestWriteSettingsPermission first, otherwise straight to
			// setSoundWithPermission.
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;

				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;

				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;

				// Shares the formatted now-playing text as plain text; a missing playlist or item
				// shows a toast and no share sheet.
				case 4:
					if (shareAllowed) {
						Intent shareIntent =null;
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(position);
							if (item2 != null) {
								String str = formatNowPlaying(item2);
								if (str.length() == 0) {
									str = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, str);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;

				// Stores the item and opens the progress dialog; onPrepareDialog then starts the
				// lookup for it.
				case 6:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							pendingItem=item2;
							showDialog(3);
						}
					}
					break;

				// Pause and stop act only when the chosen row is the current item of the list the
				// service holds.
				case 16:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
									audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				case 17:
					if (audioService != null && playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent intent = new Intent(
									audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Resets the item's saved progress to 0; the current track of the playing list is
				// also stopped. The rows are redrawn only when something changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed=false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							changed=true;
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(position), 0
								);
							}
						} else {
							if (cacheService != null) {
								cacheService.setProgress(
										playlist.getUri(position), 0
								);
								changed=true;
							}
						}

						if (changed) {
							RecyclerView.Adapter adp = recyclerView.getAdapter();
							if (adp != null) {
								adp.notifyDataSetChanged();
							}
						}
					}
					break;

				// Downloads the item and plays it once the download ends, through a PendingIntent
				// to AudioService carrying the track index, playlist id, manager prefix, optional
				// title and a nested PendingIntent that reloads the saved playlist.
				case 11:
					if (playlist != null) {
						AudioItem plItem = playlist.getItem(position);
						if (plItem != null && plItem.isDownloadable()) {
							if (!plItem.type.isLiveStream()) {
								int requestId;
								Intent i;

								// Each PendingIntent gets a fresh request code; with flags 0 an
								// intent matching an existing one and sharing its code would reuse
								// it with its old extras.
								requestId = IdGenerator.next();
								Playlist p = playlist;
								String title = plItem.title;
								Intent intent = new Intent(
										"com.mivorio.dev335074.app379109.audio.action.PLAY",
										null, this, AudioService.class);

								intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);

								if (p != null) {
									intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", p.id);
								}
								intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
										Radio257056_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
								}

								i = Radio257056_PlaylistManager.createLoadIntent(this, "Radio257056_playlist.json");
								intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(
												this,
												IdGenerator.next(),
												i, 0
										)
								);
								PendingIntent autoPlayIntent = PendingIntent.getService(
										this,
										requestId,
										intent, 0
								);

								if (autoPlayIntent != null) {
									// With the cache bound the download is started directly;
									// otherwise a DOWNLOAD intent carries the same uri and
									// autoplay intent to the cache service.
									if (cacheService != null) {
										cacheService.startDownload(plItem.uri, false, true, autoPlayIntent);
									} else {
										i = new Intent(
												"com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);

										i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", plItem.uri);
										i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
										i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT",
												autoPlayIntent);
										startService(i);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.trackEvent("Radio", "Play", "Radio257056");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Plain download without autoplay; live streams and non-downloadable items are
				// ignored.
				case 12:
					if (playlist != null) {
						AudioItem plItem = playlist.getItem(position);
						if (plItem != null && plItem.isDownloadable()) {
							if (!plItem.type.isLiveStream()) {
								if (cacheService != null) {
									cacheService.download(plItem.uri);
								} else {
									Intent i;
									i = new Intent(
											"com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", plItem.uri);
									i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
									startService(i);
								}
							}
						}
					}
					break;

				// Cancelling is done only when the cache service is bound.
				case 13:
					if (playlist != null && cacheService != null) {
						AudioItem plItem = playlist.getItem(position);
						if (plItem != null) {
							cacheService.cancelDownload(plItem.uri);
						}
					}
					break;

				case 15:
				case 14:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio257056");
					break;

				// Deletes the cached file directly when bound, or through a DELETE intent to the
				// cache service otherwise.
				case 19:
					if (playlist != null) {
						AudioItem plItem = playlist.getItem(position);
						if (plItem != null) {
							Intent i;
							if (cacheService != null) {
								cacheService.deleteCachedFile(plItem.uri);
							} else {
								i = new Intent(
										"com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", plItem.uri);
								startService(i);
							}
						}
					}
					break;

				default:
					handled = super.onContextItemSelected(item);
					break;
			}
			return handled;
		}
	}


	/**
	 * Handles the player control buttons; play, pause and stop need a known service and do nothing
	 * without one.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService!=null) {
				// The service is given this playlist and told to play its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				i.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
				startService(i);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio257056");
			}
			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.prev) {
			// While the service holds this list, previous and next go to the service; otherwise
			// only the playlist's own cursor moves and the rows are redrawn to show it.
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPrevAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode.
		if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffle = getPlaylistMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			return;
		}

		if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					return;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					return;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					return;

				default:
					break;
			}
		}
	}

	/**
	 * Writes the mode into this playlist, the service's playlist and the preferences; the saved
	 * preference takes priority the next time getPlaylistMode runs.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		if (pl != null) {
			pl.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and the playlist and saves it; a null or empty message shows
	 * no toast.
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
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}


	/**
	 * Request code 50 returns from the write-settings screen: with the permission granted a
	 * waiting request continues with the storage check, otherwise it is dropped. The base class
	 * sees every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			// returning from the write settings screen
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRequestArg != -1) {
						setSoundWithPermission(pendingRequestCode, pendingRequestArg);
					}
				} else {
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio257056_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Negative positions are ignored; any other row plays that track.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio257056");
	}

	/**
	 * Builds a row's context menu, using the row position as each item's id so
	 * onContextItemSelected can read it back; the group number picks the action. Invalid positions
	 * get no items.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int groupId) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(groupId)) {
			AudioItem item = playlist.getItem(groupId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs phone hardware as well as the flag, matching the check in
			// setItemAsSound.
			if (ringtoneAllowed && hasPhoneHardware()) {
				menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, groupId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio257056_activity_title);
		// The controls stub is inflated before the buttons are looked up, since they live in the
		// inflated radio_controls layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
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
		// The layout must contain the recycler view; it is used without a null check here and
		// later.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = ColorResolver.resolve(this);
		}
		boolean trackInfoActive;
		// A pending lookup in the saved state counts as active track info, which changes the load
		// age chosen below.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoActive = true;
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
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Auto-play from the start of the list only on a fresh launch that did not come from a
		// notification.
		startPlayback = savedInstanceState == null && !fromNotification;
		// If no load is running, an expandable list is loaded from its saved file, accepting one
		// up to 86400000 ms (24 hours) old unless track info was showing or pending, when 0 is
		// passed; a plain list is built straight from the resource arrays. If a load is running,
		// the result arrives by broadcast and only the flags and spinner are set.
		if (!Radio257056_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio257056_track_types,
					R.array.Radio257056_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Radio257056/radio_playlist_16";
				Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Radio257056_track_files,
						R.array.Radio257056_track_titles,
						R.array.Radio257056_track_descriptions,
						R.array.Radio257056_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio257056_track_types,
						R.array.Radio257056_track_files);
			}
			if (Radio257056_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once, at creation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes the colours come from the toolbar theme until a swatch arrives.
		applyThemeColors(-1);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog d;

		switch (id) {
			// track info
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position; OK or cancel ends
				// showingTrackInfo.
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo =false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo =false;
							}
						})
						.create();
				break;

			// progress while the track info is fetched
			case 3:
				ProgressDialog dlg2;

				dlg2 = new ProgressDialog(Radio257056.this);

				d = dlg2;
				dlg2.setMessage(Radio257056.this.getString(R.string.getting_track_info));
				dlg2.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next
				// showDialog(3) builds it again and onPrepareDialog starts a new lookup.
				dlg2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				d = super.onCreateDialog(id);
		}
		return d;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar when shown and removed otherwise.
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Refresh stays only for expandable playlists; a spinner requested before the menu existed
		// is started now that the item does.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any lookup and drops the service reference, which onStop keeps.
	 */
	@Override
	public void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask=null;
		}
		pendingItem=null;

		audioService=null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			// The scroll position is saved before the playlist is rebuilt, so
			// refreshPlaylistAdapter can restore it.
			case R.id.refresh:
				saveListState();
				reloadPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio257056");
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				// also passed on to the base class
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// also passed on to the base class
				handled = false;
				break;
			case R.id.share:
				// With a current track in the service, the share text is its now-playing text
				// unless that is empty or no_track, followed by the uri for remote items;
				// otherwise the playlist's current item is formatted, and a fallback string covers
				// an empty result.
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = Radio257056.this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += item2.uri;
					}
				} else {
					if (playlist != null) {
						int pos = playlist.getCurrentIndex();
						if (pos != -1) {
							AudioItem current = playlist.getCurrentItem();
							nowPlaying = formatNowPlaying(current);
						}
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = Radio257056.this.getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
				}

				Intent shareIntent =
						new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent i = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(i);
				}
				break;
			default:
				handled = false;
				break;
		}
		// Anything not handled here, including the shuffle items, also reaches the base class.
		return  handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause.
		saveListState();
		retainingInstance=false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// Fills the info dialog only while showingTrackInfo is set and its view exists; each
		// section's heading, line and text are shown for a non-empty value and hidden otherwise.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View headingControl = trackInfoView.findViewById(R.id.artist_heading);
				View lineControl = trackInfoView.findViewById(R.id.artist_line);
				TextView textControl = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingControl != null) {
						headingControl.setVisibility(View.VISIBLE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.VISIBLE);
					}
					if (textControl != null) {
						textControl.setText(trackInfoArtist);
						textControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingControl != null) {
						headingControl.setVisibility(View.GONE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.GONE);
					}
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				headingControl = trackInfoView.findViewById(R.id.album_heading);
				lineControl = trackInfoView.findViewById(R.id.album_line);
				textControl = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingControl != null) {
						headingControl.setVisibility(View.VISIBLE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.VISIBLE);
					}
					if (textControl != null) {
						textControl.setText(trackInfoAlbum);
						textControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingControl != null) {
						headingControl.setVisibility(View.GONE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.GONE);
					}
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				headingControl = trackInfoView.findViewById(R.id.year_heading);
				lineControl = trackInfoView.findViewById(R.id.year_line);
				textControl = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingControl != null) {
						headingControl.setVisibility(View.VISIBLE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.VISIBLE);
					}
					if (textControl != null) {
						textControl.setText(trackInfoYear);
						textControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingControl != null) {
						headingControl.setVisibility(View.GONE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.GONE);
					}
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				headingControl = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineControl = trackInfoView.findViewById(R.id.shoutcast_line);
				textControl = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingControl != null) {
						headingControl.setVisibility(View.VISIBLE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.VISIBLE);
					}
					if (textControl != null) {
						textControl.setText(trackInfoShoutcast);
						textControl.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingControl != null) {
						headingControl.setVisibility(View.GONE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.GONE);
					}
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

				headingControl = trackInfoView.findViewById(R.id.description_heading);
				lineControl = trackInfoView.findViewById(R.id.description_line);
				textControl = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingControl != null) {
						headingControl.setVisibility(View.VISIBLE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.VISIBLE);
					}
					if (textControl != null) {
						textControl.setText(trackInfoDescription);
						textControl.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it is applied after the text has been laid
							// out, restoring the position saved across recreation.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingControl != null) {
						headingControl.setVisibility(View.GONE);
					}
					if (lineControl != null) {
						lineControl.setVisibility(View.GONE);
					}
					if (textControl != null) {
						textControl.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			// A live stream is looked up only if its uri is not the last bad one; otherwise empty
			// stream info is shown at once without a network call.
			final AudioItem a = pendingItem;
			if (a != null) {
				if (a.type.isLiveStream()) {
					if (isNewBadUrl(a.uri)) {
						pendingItem = a;
						// A failed lookup records the stream as bad.
						StreamInfoTask task = new StreamInfoTask(new Radio257056$15(this, a));
						trackInfoTask = task;
						task.execute(new String[]{a.uri});
						return;
					}
					showTrackInfo(a, ShoutcastInfo.empty());
					return;
				}
				// Other items are read by AssetInfoTask or RemoteInfoTask, both reporting to the
				// same callback.
				pendingItem = a;
				TrackInfoCallback listener = new Radio257056$16(this, a);
				if (a.isAsset()) {
					AssetInfoTask task2 = new AssetInfoTask(listener);
					trackInfoTask = task2;
					try {
						String path = a.uri;
						String folder = playlist != null ? playlist.folder : null;
						// An asset path gets the playlist folder in front when there is one:
						// folder "music" and uri "a.mp3" give "music/a.mp3", while an empty folder
						// leaves the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task2.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Radio257056$17(this, a));
						}
						return;
					}
				}
				RemoteInfoTask task = new RemoteInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{a.uri});
				return;
			}
			// A null pendingItem means there is nothing to fetch, so the progress dialog is taken
			// down with a toast. The removal is posted rather than done inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Radio257056$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission; on a grant the stored
	 * position gets that sound, on a denial nothing happens, and the pending request is cleared
	 * either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Publishes an empty playlist with this screen's key, id and shuffle mode as the manager's
	 * current list, then asks the manager to expand it from the resource arrays and save the
	 * result; PLAYLIST_EXPANDED or ERROR reports back.
	 */
	private void reloadPlaylist() {
		Intent i = new Intent("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio257056_PlaylistManager.class);
		Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
		p.key = "Radio257056/radio_playlist_16";
		p.expandMode = Playlist.ExpandMode.AUTOMATIC;
		p.shuffleMode = getPlaylistMode();
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.id = this.getClass().getName();
		Radio257056_PlaylistManager.setCurrentPlaylist(p.build());

		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio257056_track_files);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio257056_track_titles);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio257056_track_descriptions);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio257056_track_types);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio257056_playlist.json");
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		showRefreshSpinner();
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it sets
	 * refreshSpinning so onCreateOptionsMenu can start the spinner later.
	 */
	private void showRefreshSpinner() {
		boolean needsSpinnerStart=true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			needsSpinnerStart=false;
		}
		refreshSpinning=needsSpinnerStart;
	}

	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning=false;
	}

	/**
	 * For expandable playlists the manager's stored status decides: EXPANDED rebuilds by
	 * expanding, SAVED reloads the file with the 24-hour age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus s = Radio257056_PlaylistManager.readStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (s == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state, refresh flags and title under the keys onCreate reads back; the
	 * dialog's scroll position is taken live from the view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		AudioItem tinfo = pendingItem;
		if (tinfo != null) {
			outState.putParcelable("GettingTrackInfo", tinfo);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

	}

	/**
	 * Binds the playback service unless a binding exists or is pending, starts and binds the cache
	 * service, and registers the three receivers once each; onStop undoes each of these.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache is started, so that it outlives the screen while it downloads, and bound.
		if (!cacheBound) {
			Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver==null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// audioService still holds the reference from an earlier connection after a stop, so the
		// screen can refresh before the new connection arrives; on first start it is null and
		// nothing changes.
		syncPlayerUi();
	}

	/**
	 * Stops the progress updates, saves an expandable playlist unless a save is running, cancels
	 * the cache sync, unbinds both services and unregisters the receivers, then drops cached views
	 * so they are found afresh.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (playlistExpandable && !Radio257056_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}
		// A binding still pending is unbound as well, so the connection cannot arrive after the
		// stop.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound=false;
			serviceBinding=false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver!=null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver=null;
		}

		trackTitleView=null;
		seekBar = null;
		hideRefreshSpinner();
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist; the title is
	 * set only when trackTitleView is null, which playTrack and onStop arrange.
	 */
	private void syncPlayerUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() && currentTimeView != null) {
						// Removing first keeps a single update chain running even when this is
						// called repeatedly.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager reads the playlist from its static current slot, so it is set before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.mivorio.dev335074.app379109.Radio257056.PlaylistManager.action.SAVE", null, this,
				Radio257056_PlaylistManager.class);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio257056_playlist.json");
		Radio257056_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Finds the time view lazily; without one the text is dropped.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// A swatch of -1 leaves the controls background alone; the body text colour goes to
		// applyThemeColors, where -1 again means the theme colour.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
	 * dialog's scroll. 5400 has nothing left to do here.
	 */
	static void showStreamInfo(Radio257056 radio, AudioItem item, ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Clears both lookup fields, as showTrackInfo does.
	 */
	static void clearTrackInfoLookup(Radio257056 radio) {
		radio.trackInfoTask = null;
		radio.pendingItem = null;
	}

	static void resetTrackInfoScroll(Radio257056 radio) {
		radio.trackInfoScrollY = 0;
	}

	static void access$5400(Radio257056 radio) {
	}
}
