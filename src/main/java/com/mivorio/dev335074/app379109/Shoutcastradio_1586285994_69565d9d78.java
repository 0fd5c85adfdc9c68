/*
 * Runs a radio track list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * hands playback to a bound AudioService through start intents, while a bound AudioCacheService
 * keeps each row's download state. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes each of these, so work that needs audioService callbacks or
 * cacheService happens between them. PlaylistManagerReceiver swaps in playlists produced by the
 * playlist manager service, and AudioServiceReceiver copies playback state into the title, time,
 * seek bar and play/pause buttons. Context-menu actions open a track info dialog, assign
 * ringtone-type sounds after permission checks, share, and drive cache downloads.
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
import android.media.AudioManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Shoutcastradio_1586285994_69565d9d78 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean useTrackInfo = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private AudioService audioService;
    /**
     * -1 means not yet resolved; onCreate resolves it once per instance, and both share paths pass
     * it to ColorResolver when no other share text is available.
     */
    int accentColor = -1;
    /**
     * Together with permissionIndex, this holds the pending assignment across the asynchronous
     * settings screen and permission dialog: request code 1 is ringtone, 2 notification, 3 alarm.
     * -1 means nothing is pending, and each path that finishes or abandons a request resets both
     * fields.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position of the item whose sound is to be assigned, or -1; it is read back in
     * onRequestPermissionsResult and onActivityResult once the user has answered.
     */
    private int permissionIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private TextView titleView;
    private TextView timeView;
    /**
     * Registers and unregisters the three receivers in onStart and onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A single Toast kept by showToast, so each new message replaces the text of the same toast
     * instead of building another one.
     */
    private Toast toast = null;
    /**
     * These three flags gate the ringtone, notification and alarm entries twice: when
     * onCreateTrackMenu builds the menu and again when onContextItemSelected handles a pick.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the share entry in the row context menu; showShare decides whether the
     * options menu keeps its share action.
     */
    private boolean shareAllowed = true;
    private boolean showShare = true;
    private SeekBar seekBar;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true only when playerConnection reports the connection, while
     * bindRequested is set as soon as bindService is called; onStart checks both so it never binds
     * twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flipped on every run of blinkRunnable to alternate the time view's visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the info-lookup
     * paths use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; it is
     * consumed once by refreshList or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Records a request to show refresh progress made before the options menu exists;
     * onCreateOptionsMenu applies it, and it survives recreation under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * True while track info dialog 2 is showing; onPrepareDialog only fills the dialog when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and
     * re-applied by a posted scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by setTrackInfo, read by onPrepareDialog for dialog 2,
     * and saved and restored across recreation under matching "TrackInfo" keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress; it is set before showDialog(3), cleared when the
     * lookup ends or is cancelled, and saved as a parcelable so a recreated activity can start the
     * lookup again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasChanged with a live stream's uri; when they are equal, onPrepareDialog skips
     * the network lookup and shows empty stream info. It is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded or loaded through
     * the playlist manager service rather than built in place in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; it starts track 0 once
     * the playlist and the service are both available, and is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set while the framework retains an instance across a configuration change and cleared again
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item whose expanded action view shows progress; null before the menu exists and
     * whenever the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * The list on screen; it is replaced by playlist manager broadcasts and, on connection, by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTitleText; it is restored on recreation and compared with the
     * no_track string in the Stopped handling.
     */
    private String statusText;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
     * saved in instance state.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart and again by cacheConnection, and cleared on
     * unbind or disconnect.
     */
    private boolean cacheBound;
    private AsyncLoadTask cacheClient;
    /**
     * Both colours start at a fixed default until applyToolbarColor replaces them with a swatch or
     * theme colour.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;


    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
     * dialog's scroll. 5400 has nothing left to do here.
     */
    static void showStreamInfo(Shoutcastradio_1586285994_69565d9d78 activity, AudioItem item, ShoutcastInfo info) {
        // showTrackInfo also clears the lookup fields and posts the dialog switch to the handler,
        // so this is safe to call from a task callback.
        activity.showTrackInfo(item, info);
    }

    static void clearTrackInfoLookup(Shoutcastradio_1586285994_69565d9d78 activity) {
        // Clearing both fields means a later onSaveInstanceState stores no "GettingTrackInfo"
        // item, so a recreated activity will not restart the lookup.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void resetTrackInfoScroll(Shoutcastradio_1586285994_69565d9d78 activity) {
        // With the offset at 0, the next preparation of dialog 2 scrolls the description back to
        // the top.
        activity.trackInfoScrollY = 0;
    }

    static void access$5400(Shoutcastradio_1586285994_69565d9d78 activity) {
    }

    @Override
    protected void onToolbarSwatchReady(int argbColor, int argbTextColor) {
    	// -1 means the swatch has no colour, so the controls' background keeps its current colour;
    	// applyToolbarColor still runs so the icons and text fall back to theme colours.
    	if (argbColor != -1) {
			toolbarColor = argbColor;
        	LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
        	if (toolbar != null) {
        		toolbar.setBackgroundColor(toolbarColor);
        	}
    	}
        applyToolbarColor(argbTextColor);
    }

    private void applyToolbarColor(int argbColor) {
		// For -1 the toolbar theme's primary colour is used; any other value is taken as the text
		// colour directly.
		if (argbColor == -1) {
			/*
			* There is no swatch color available. In this case, we
			* fall back to using the theme colors.
			*/
	        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
	        // If the toolbar theme attribute resolves to no resource, textColor keeps its previous
	        // value, which on the first call is the field default.
	        if (themeResId != 0) {
	        	argbColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
	        	textColor = argbColor;
	        }
		}
		else {
			textColor = argbColor;
		}

		// secondaryColor equals textColor unless the toolbar theme supplies a secondary colour
		// derived from it.
		secondaryColor = textColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
        	secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), textColor);
        }

        // Each control is tinted only if the current layout contains it, so layouts without a
        // given button or text view are skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
        	play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
        	pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
        	title.setTextColor(textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
        	time.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
        	stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Shoutcastradio_1586285994_69565d9d78_activity_title);
        // music_controls starts as a ViewStub that is swapped for radio_controls; with the
        // inflated id set to NO_ID, the inflated root keeps the id from its own layout instead of
        // taking the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	stub.setInflatedId(View.NO_ID);
        	View toolbar = stub.inflate();
        	if (toolbar == null) {
        		stub.setVisibility(View.GONE);
        	}
        }

        // Every button is optional in the layout; the ones present all route to onClick, which
        // dispatches on the view id.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still -1, so it is worked out once per instance.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }
        // Marks that an info lookup was in progress before recreation; together with
        // showingTrackInfo it forces a zero-age playlist load below.
        boolean showingInfo = false;

        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	// If the managed progress dialog is restored, onPrepareDialog sees this item and
        	// starts a fresh lookup for it.
        	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (pendingItem != null) {
        		showingInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
            // The saved title is re-applied at once so the title row does not go blank until the
            // service reports again.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
        	// -1 when the extra is absent, which disables playing a chosen track on launch.
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch: a recreated activity (non-null bundle) or a
        // tap from the playback notification leaves the current playback alone.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the playlist manager is not loading, this method decides how to get a playlist;
        // otherwise a load is already under way and its broadcast will deliver the list.
        if (!Shoutcastradio_1586285994_69565d9d78_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
            		R.array.Shoutcastradio_1586285994_69565d9d78_track_types,
            		R.array.Shoutcastradio_1586285994_69565d9d78_track_files);
            if (playlistExpandable) {
                // The limit is sent as MAX_AGE_MILLISECS: 24*60*60*1000 = 86,400,000 ms, one day,
                // which is also the value onRestart uses.
                long maxAge = 24 * 60 * 60 * 1000; // 86400000
                needRefreshAction = true;
                if (showingTrackInfo || showingInfo) {
                    maxAge = 0;
                }
                // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // and the latter makes the receiver call expandPlaylist.
                startPlaylistLoad(maxAge);
            }
            else {
            	// A non-expandable playlist is built at once from the four resource arrays, with
            	// the same key, modes and id that expandPlaylist uses, so both paths produce lists
            	// that compare as the same playlist.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            	expander.key = "Shoutcastradio_1586285994_69565d9d78/radio_playlist_21";
            	expander = expander.fromResources(this,
        				R.array.Shoutcastradio_1586285994_69565d9d78_track_files,
        				R.array.Shoutcastradio_1586285994_69565d9d78_track_titles,
        				R.array.Shoutcastradio_1586285994_69565d9d78_track_descriptions,
        				R.array.Shoutcastradio_1586285994_69565d9d78_track_types);
            	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	// At this point playlist is still null and the service is not yet bound, so
            	// getPlaylistMode falls through to the saved PLAYLIST_MODE preference, which
            	// defaults to SEQUENTIAL.
            	expander.shuffleMode = getPlaylistMode();
            	expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
		        playlist = expander.build();
		        // audioService is still null here, so refreshList only fills the rows; auto-play
		        // waits for onServiceConnected.
		        refreshList();
        	}
        }
        else {
        	// While a load is running, the expandable state is recomputed only on a fresh launch;
        	// after recreation the restored values are kept.
        	if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                		R.array.Shoutcastradio_1586285994_69565d9d78_track_types,
                		R.array.Shoutcastradio_1586285994_69565d9d78_track_files);
                needRefreshAction = playlistExpandable;
        	}
        	if (Shoutcastradio_1586285994_69565d9d78_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets refreshPending for
                // onCreateOptionsMenu to apply.
                showRefreshItem();
        	}
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Codes 1, 2 and 3 come from setAudioWithPermission, which uses permissionRequest as the
    	// request code; other codes belong to the base class.
    	switch (requestCode) {
	    	case 1:
	    	case 2:
	    	case 3:
	        	// An interrupted request delivers empty result arrays, so the length check keeps
	        	// index 0 from failing.
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		switch (requestCode) {
	        	    	case 1:
	        	    		applyAudioType(permissionIndex, RingtoneManager.TYPE_RINGTONE);
	        	    		break;
	        	    	case 2:
	        	    		applyAudioType(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
	        	    		break;
	        	    	case 3:
	        	    		applyAudioType(permissionIndex, RingtoneManager.TYPE_ALARM);
	        	    		break;
	        		}
	        	}
	    		break;
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
    	}
    	// The pending state is cleared whatever the outcome, including denial and codes handled by
    	// the base class.
    	permissionRequest = -1;
    	permissionIndex = -1;
    }

    private boolean canWriteSettings() {
    	// Writing system settings needs explicit user approval only from API 23 (M) on; older
    	// versions report true.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		return Settings.System.canWrite(this);
    	}
    	else {
    		return true;
    	}
    }

    private void requestWriteSettings(final int requestCode, int itemId) {
    	// The code and index are stored first, because the result arrives later in
    	// onActivityResult, not through this call.
    	permissionRequest = requestCode;
    	permissionIndex = itemId;
    	showPermissionDialog(getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
	    	@Override
    		public void onClick(DialogInterface dialog, int which) {
	    		switch (which) {
		    		case DialogInterface.BUTTON_POSITIVE: {
	            		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            		// The package URI opens the system write-settings screen for this app
	            		// only; request code 50 is what onActivityResult matches to resume the
	            		// assignment.
	            		intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
	            		startActivityForResult(intent, 50);
	            		break;
		    		}
		    		default: {
						// Any choice other than OK drops the pending assignment.
						permissionRequest = -1;
						permissionIndex = -1;
	            		break;
		    		}
	    		}
    		}
    	}, new DialogInterface.OnCancelListener() {
        	@Override
			public void onCancel(DialogInterface dialog) {
        		permissionRequest = -1;
        		permissionIndex = -1;
			}
    	});
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// On return from the settings screen, the permission is checked again; if it was granted
    	// and a request is still pending, flow continues to the storage permission step, otherwise
    	// the request is dropped.
    	if (requestCode == 50) {
    		if (canWriteSettings()) {
    			if (permissionRequest != -1 && permissionIndex != -1) {
    				setAudioWithPermission(permissionRequest, permissionIndex);
    			}
    		}
    		else {
    			permissionRequest = -1;
    			permissionIndex = -1;
    	    }
        }
		// The base class always sees the result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener instead.
        new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, yesNoListener)
        	.setNegativeButton(android.R.string.cancel, yesNoListener)
        	.setOnCancelListener(cancelListener)
        	.create()
        	.show();
    }

    private void setAudioWithPermission(int requestCode, int itemId) {
    	// Second step of an assignment, after write-settings access: it checks storage permission,
    	// then either explains and asks, asks directly, or applies the sound at once when already
    	// granted.
    	permissionRequest = requestCode;
    	permissionIndex = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showPermissionDialog(getString(R.string.file_save_permission_request),
            		new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    switch (which) {
							    case DialogInterface.BUTTON_POSITIVE: {
								    // permissionRequest (1 to 3) doubles as the request code, so
								    // onRequestPermissionsResult can tell which sound type was
								    // asked for.
								    ActivityCompat.requestPermissions(Shoutcastradio_1586285994_69565d9d78.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
								    break;
							    }
							    // Placing default next to BUTTON_NEGATIVE makes any button other
							    // than OK drop the pending request.
							    default:
							    case DialogInterface.BUTTON_NEGATIVE: {
								    permissionRequest = -1;
								    permissionIndex = -1;
								    break;
							    }
		                    }
		                }
		            }, new DialogInterface.OnCancelListener() {
		                @Override
		                public void onCancel(DialogInterface dialog) {
						    permissionRequest = -1;
						    permissionIndex = -1;
		                }
		            });
            } else {
                /*
                 * No explanation is needed, we can request the permission.
                 * The callback method gets the result of the request.
                 */
            	ActivityCompat.requestPermissions(this,
            			new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
            			permissionRequest);
            }
        } else {
        	// With permission already held, the type is applied now; codes outside 1 to 3 do
        	// nothing, but the pending fields are still cleared.
        	switch (requestCode) {
	            case 1:
	            	applyAudioType(itemId, RingtoneManager.TYPE_RINGTONE);
	            	break;
            	case 2:
            		applyAudioType(itemId, RingtoneManager.TYPE_NOTIFICATION);
	            	break;
            	case 3:
            		applyAudioType(itemId, RingtoneManager.TYPE_ALARM);
	            	break;
	            default:
	            	break;
        	}
	    	permissionRequest = -1;
	    	permissionIndex = -1;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        // The service may hold a different Playlist object than the screen, so the mode is set on
        // both; the preference keeps it for a later launch when neither exists.
        if (playlist != null) {
        	playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceList;
        if (audioService != null) {
    		serviceList = audioService.getPlaylist();
        } else {
        	serviceList = null;
        }
        if (serviceList != null) {
        	serviceList.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getPlaylistMode sees the new value immediately.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
        	showToast(toastMsg);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        // Repeat mode goes to the service through its setter and to the local list, then persists
        // under REPEAT_MODE.
        if (audioService != null) {
        	audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
        	playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void showToast(String text) {
    	// Null or empty text shows nothing, and no Toast is created.
    	if (text != null && text.length() > 0) {
    		if (toast == null)
    		{
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null)
    		{
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }

    private void restoreScrollPosition() {
    	// getPreferences is this activity's own file; "listIndex" is written by savePlaylistState
    	// and defaults to row 0.
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	if (preferences != null) {
    		int index = preferences.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(index);
    		}
    	}
    }

    private SharedPreferences getAudioPreferences() {
    	// The file name is fixed rather than derived from this class, so any code opening the same
    	// name shares these playlist and repeat modes.
    	return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", MODE_PRIVATE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
	    	// Dialog 2 shows track info; its body is inflated once and kept in trackInfoView, and
	    	// both OK and cancel clear showingTrackInfo so onSaveInstanceState stops recording it
	    	// as shown.
	    	case 2:
	            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    		dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
	    			.setView(trackInfoView)
	    			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
	    			})
	    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
	    			})
	    			.create();
	    		break;
	    	case 3:
	    		// Dialog 3 is an indeterminate progress dialog shown while a lookup runs;
	    		// cancelling it stops the task and clears the lookup fields.
	    		ProgressDialog progress = new ProgressDialog(this);
	    		dialog = progress;
	    		progress.setMessage(getString(R.string.getting_track_info));
	    		progress.setIndeterminate(true);
	    		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
				    	if (infoTask != null) {
				    		infoTask.cancel(true);
				    		infoTask = null;
				    		pendingItem = null;
				    		// removeDialog discards the managed instance so it is not restored,
				    		// and the next showDialog(3) builds a fresh one.
				    		removeDialog(3);
				    	}
					}
				});
	    		break;
	    	default:
	    		dialog = super.onCreateDialog(id);
	    		break;
    	}
    	return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	// onPrepareDialog runs on every showDialog, so both dialogs are refreshed from the current
    	// fields each time they appear, not only when they are created.
    	switch (id) {
	    	case 2:
	        	// The dialog is filled only when showingTrackInfo is set, so showTrackInfo sets it
	        	// before calling showDialog(2).
	        	if (showingTrackInfo && trackInfoView != null) {
	        		TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
	        		if (title != null) {
	        			// An empty or missing title falls back to the track_has_no_title string.
	        			title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
	        				trackInfoTitle : getString(R.string.track_has_no_title));
	        		}
	        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        		TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
	        		// Each section hides its heading, divider line and text together when its
	        		// string is null or empty; after setTrackInfo, artist, album and year are
	        		// empty strings, so those three sections stay hidden.
	        		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        			if (artistHeading != null) {
	        				artistHeading.setVisibility(View.VISIBLE);
	        			}
	        			if (artistLine != null) {
	        				artistLine.setVisibility(View.VISIBLE);
	        			}
	        			if (artist != null) {
	        				artist.setText(trackInfoArtist);
	        				artist.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (artistHeading != null) {
	        				artistHeading.setVisibility(View.GONE);
	        			}
	        			if (artistLine != null) {
	        				artistLine.setVisibility(View.GONE);
	        			}
	        			if (artist != null) {
	        				artist.setVisibility(View.GONE);
	        			}
	        		}
	        		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        		View albumLine = trackInfoView.findViewById(R.id.album_line);
	        		TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
	        		if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        			if (albumHeading != null) {
	        				albumHeading.setVisibility(View.VISIBLE);
	        			}
	        			if (albumLine != null) {
	        				albumLine.setVisibility(View.VISIBLE);
	        			}
	        			if (album != null) {
	        				album.setText(trackInfoAlbum);
	        				album.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (albumHeading != null) {
	        				albumHeading.setVisibility(View.GONE);
	        			}
	        			if (albumLine != null) {
	        				albumLine.setVisibility(View.GONE);
	        			}
	        			if (album != null) {
	        				album.setVisibility(View.GONE);
	        			}
	        		}
	        		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        		View yearLine = trackInfoView.findViewById(R.id.year_line);
	        		TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
	        		if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        			if (yearHeading != null) {
	        				yearHeading.setVisibility(View.VISIBLE);
	        			}
	        			if (yearLine != null) {
	        				yearLine.setVisibility(View.VISIBLE);
	        			}
	        			if (year != null) {
	        				year.setText(trackInfoYear);
	        				year.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (yearHeading != null) {
	        				yearHeading.setVisibility(View.GONE);
	        			}
	        			if (yearLine != null) {
	        				yearLine.setVisibility(View.GONE);
	        			}
	        			if (year != null) {
	        				year.setVisibility(View.GONE);
	        			}
	        		}
	        		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        		TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	        		// The stream metadata section appears only when setTrackInfo received real
	        		// stream info; otherwise its string is empty.
	        		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        			if (shoutcastHeading != null) {
	        				shoutcastHeading.setVisibility(View.VISIBLE);
	        			}
	        			if (shoutcastLine != null) {
	        				shoutcastLine.setVisibility(View.VISIBLE);
	        			}
	        			if (shoutcast != null) {
	        				shoutcast.setText(trackInfoShoutcast);
	        				shoutcast.setVisibility(View.VISIBLE);
	        			}
	        		}
	        		else {
	        			if (shoutcastHeading != null) {
	        				shoutcastHeading.setVisibility(View.GONE);
	        			}
	        			if (shoutcastLine != null) {
	        				shoutcastLine.setVisibility(View.GONE);
	        			}
	        			if (shoutcast != null) {
	        				shoutcast.setVisibility(View.GONE);
	        			}
	        		}
	        		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	        		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	        		TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
	        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        			if (descriptionHeading != null) {
	        				descriptionHeading.setVisibility(View.VISIBLE);
	        			}
	        			if (descriptionLine != null) {
	        				descriptionLine.setVisibility(View.VISIBLE);
	        			}
	        			if (description != null) {
	        				description.setText(trackInfoDescription);
	        				description.setVisibility(View.VISIBLE);
				            // The scroll is restored only when a description is shown; posting it
				            // lets the dialog lay out first, since a scroll on an unmeasured
				            // ScrollView would have no content height to move within.
				            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
				            if (scrollView != null) {
				                scrollView.post(new Runnable() {
				                    @Override
				                    public void run() {
				                        scrollView.scrollTo(0, trackInfoScrollY);
				                    }
				                });
				            }
	        			}
	        		}
	        		else {
	        			if (descriptionHeading != null) {
	        				descriptionHeading.setVisibility(View.GONE);
	        			}
	        			if (descriptionLine != null) {
	        				descriptionLine.setVisibility(View.GONE);
	        			}
	        			if (description != null) {
	        				description.setVisibility(View.GONE);
	        			}
	        		}
	        	}
	    		break;
	    	case 3:
		    	// Preparing dialog 3 is what starts the lookup, so a restored progress dialog with
		    	// a saved pendingItem starts a fresh one.
		    	if (pendingItem != null) {
		    		final AudioItem item = pendingItem;
		    		// Live streams are asked for stream metadata by uri; a uri equal to
		    		// lastBadHtml, or a null uri, skips the request and shows empty info at once.
		    		if (item.type.isLiveStream()) {
				    	if (hasChanged(item.uri)) {
				    		pendingItem = item;
				    		// A failed lookup records the stream as bad.
				    		StreamInfoTask.DownloadCallback l = new Shoutcastradio_1586285994_69565d9d78$15(this, item);
				    		StreamInfoTask task = new StreamInfoTask(l);
				    		infoTask = task;
				    		task.execute(new String[]{item.uri});
				    	}
				    	else {
		                    showTrackInfo(item, ShoutcastInfo.empty());
				    	}
		    		}
		    		else {
		    			pendingItem = item;
		    			TrackInfoCallback l = new Shoutcastradio_1586285994_69565d9d78$16(this, item);
		    			// Assets are read through a file descriptor from the APK's assets; other
		    			// items are looked up remotely by uri.
		    			if (item.isAsset()) {
		    				AssetInfoTask task = new AssetInfoTask(l);
		    				infoTask = task;
		    				try {
                                String filePath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: playlist folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3"; a null or empty folder leaves the uri unchanged.
                                if (folder != null && !"".equals(folder)){
                                    filePath = folder+"/"+filePath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
		    					task.execute(new AssetFileDescriptor[]{fd});
		    				}
		    				catch (IOException e) {
			                    // When the asset cannot be opened, the lookup state is cleared
			                    // before the runnable is posted, so onSaveInstanceState will not
			                    // save this item.
			                    e.printStackTrace();
			                    infoTask = null;
			                    pendingItem = null;
				                if (handler != null) {
					                handler.post(new Shoutcastradio_1586285994_69565d9d78$17(this, item));
				                }
		    				}
		    			}
		    			else {
		    				RemoteInfoTask task = new RemoteInfoTask(l);
		    				infoTask = task;
		    				task.execute(new String[]{item.uri});
		    			}
		    		}
		    	}
		    	else {
	                // With no item to look up, no task is started and a runnable is posted to the
	                // handler instead.
	                if (handler != null) {
		                handler.post(new Shoutcastradio_1586285994_69565d9d78$18(this));
	                }
		    	}
	    		break;
    	}
    }

    private boolean hasChanged(String html) {
    	// True only for a non-null uri that differs from lastBadHtml; for example, with
    	// lastBadHtml null any non-null uri passes, while a null uri always fails.
    	return html != null && !html.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // The lookup fields are cleared at once, while the dialog changes are posted so they run
        // on the UI thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog goes first, then the fields are filled
                    // and showingTrackInfo set, because showDialog(2) triggers onPrepareDialog,
                    // which reads them.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChanged(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The empty sentinel is compared by identity, so only the exact object from
        // ShoutcastInfo.empty() counts as no info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: item title "Station A" and song "Song B" give "Station A", two line
                // separators, then "Song B"; with no song title only the item title is used.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            StringBuilder builder = new StringBuilder();
            // A non-zero status selects the online string; the next four lines show current and
            // unique listeners, peak, maximum and bitrate, one per line.
            builder.append(getString(
                    info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
            builder.append(lineSeparator);
            builder.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcast = builder.toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so values from an earlier item never appear
        // in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void refreshList() {
    	// Nothing happens before the RecyclerView exists.
    	if (recyclerView == null)
    	{
    		return;
    	}
    	// The adapter is created once; later calls only hand it the new playlist.
    	if (recyclerView.getAdapter() == null)
    	{
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
	        		R.layout.audio_list_row_shoutcastradio_1586285994_69565d9d78));
    	}
    	else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
    	}
        // Scroll position comes from the "listIndex" saved in onPause or before a refresh.
        restoreScrollPosition();
    	// Auto-play waits until both the playlist and the service exist; onServiceConnected runs
    	// the same logic for the case where the service arrives later.
    	if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
            	boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            	// Playback starts only if the service is stopped, or paused on a different
            	// playlist; for example, a paused session of this same list is left as it is. An
            	// explicit autoPlayTrack takes precedence over the plain launch auto-play.
            	if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
            		// Start playing the selected track.
            		playTrack(autoPlayTrack);
            	}
            	// The requested track is consumed even if nothing was started.
            	autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
            	boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            	if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
            		// Start playing track 0.
            		playTrack(0);
            	}
            }
            // Reached only with both playlist and service present, so a launch auto-play is
            // attempted at most once.
            autoPlayPending = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
        	// Lookup order is the local playlist, then the bound service, then the stored
        	// preference; the preference value is only ever written by setShuffleMode as an enum
        	// name, which valueOf turns back into the constant.
        	if (playlist != null) {
        		shuffleMode = playlist.shuffleMode;
        	}
        	else if (audioService != null) {
            	shuffleMode = audioService.getShuffleMode();
        	}
        	else {
        		shuffleMode = Playlist.ShuffleMode.valueOf(getAudioPreferences().getString("PLAYLIST_MODE",
        				Playlist.ShuffleMode.SEQUENTIAL.name()));
        	}
        }
    	return shuffleMode;
    }

    private void startPlaylistLoad(long maxAge) {
    	// Asks the playlist manager service to load the JSON playlist file; files older than
    	// maxAge count as too old, and the result arrives as a broadcast.
    	Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.LOAD",
    			null, this, Shoutcastradio_1586285994_69565d9d78_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
    			"Shoutcastradio_1586285994_69565d9d78_playlist.json");
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    	startService(intent);
    }

    private void savePlaylistState() {
    	if (layoutManager != null) {
    		// The first fully visible row is stored; NO_POSITION, for example with an empty list,
    		// is saved as row 0.
    		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (index == RecyclerView.NO_POSITION) {
    			index = 0;
    		}
    		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    		if (preferences != null) {
    	    	SharedPreferences.Editor editor = preferences.edit();
    	    	if (editor != null) {
    	        	editor.putInt("listIndex", index);
    	        	if (playlist != null) {
    	        		// Playback state and current index are stored only when a playlist exists;
    	        		// the scroll row is stored in any case.
    	        		editor.putString("playerState", playlist.playbackState.name());
    	        		editor.putInt("currentTrack", playlist.getCurrentIndex());
    	        	}
    	        	editor.commit();
    	    	}
    		}
    	}
    }

    private void savePlaylistToFile() {
    	Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.SAVE",
    			null, this, Shoutcastradio_1586285994_69565d9d78_PlaylistManager.class);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
    			"Shoutcastradio_1586285994_69565d9d78_playlist.json");
    	// The playlist travels through a static setter on the manager rather than as an intent
    	// extra; only the file name goes into the intent, and the setter runs before the intent is
    	// sent.
    	Shoutcastradio_1586285994_69565d9d78_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    private void expandPlaylist() {
    	// The application context is used to build the intent, so the component does not carry
    	// this activity.
    	Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.action.EXPAND",
    			null, getApplicationContext(), Shoutcastradio_1586285994_69565d9d78_PlaylistManager.class);
    	// The shell playlist carries the same key, modes and id as the one built in onCreate; the
    	// service fills it from the four resource arrays named below.
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    	expander.key = "Shoutcastradio_1586285994_69565d9d78/radio_playlist_21";
    	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	expander.shuffleMode = getPlaylistMode();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
    	Shoutcastradio_1586285994_69565d9d78_PlaylistManager.setCurrentPlaylist(expander.build());
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID",
    			R.array.Shoutcastradio_1586285994_69565d9d78_track_files);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID",
    			R.array.Shoutcastradio_1586285994_69565d9d78_track_titles);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
    			R.array.Shoutcastradio_1586285994_69565d9d78_track_descriptions);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
    			R.array.Shoutcastradio_1586285994_69565d9d78_track_types);
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
    			"Shoutcastradio_1586285994_69565d9d78_playlist.json");
    	// The expanded list is saved to the JSON file afterwards, so the next start can load it
    	// instead of expanding again.
    	intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);

        // Refresh progress stays visible until a PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // hides it.
        showRefreshItem();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1586285994_69565d9d78_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private void setTimeText(String text) {
    	// The time view is looked up lazily and cached; onStop does not clear it, unlike titleView
    	// and seekBar.
    	if (timeView == null) {
           	timeView = (TextView) findViewById(R.id.time_current);
    	}
    	if (timeView != null) {
        	timeView.setText(text);
    	}
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the service position, updates the seek bar if present and the time
            // text, and reschedules itself after 1000 ms only while playing, so the loop ends by
            // itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 means no position yet; the time then shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormat.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view is present; syncPlaybackUi and
                        // onStop use timeView to add and remove ticks.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setTimeText(TimeFormat.format(currentPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private boolean isCurrentPlaylistActive() {
    	// True only when the bound service is playing from a list that isSamePlaylist reports as
    	// the one on screen; UI updates from the service depend on this check.
    	return audioService != null
        	&& playlist != null
        	&& playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Ensures that the state of the player service is reflected in the UI.
     */
    private void syncPlaybackUi() {
        // Nothing changes unless the bound service is on this screen's playlist, so a session
        // started from another playlist leaves these controls alone.
        if (audioService != null && isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
            	// The title view is reset while stopped, so the title is taken from the service.
            	if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
            	}
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                	// Removing pending ticks first keeps exactly one 1-second progress loop
                	// running, however often this method is called.
                	timeView.removeCallbacks(progressRunnable);
                	timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Pause is shown only while playing this screen's playlist; otherwise play is shown, so
        // with both buttons present exactly one of them is visible.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private String getTypeLabel(int type) {
    	int id;
    	// Only the three RingtoneManager types have labels; any other value throws
    	// IllegalArgumentException.
    	switch (type) {
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		id = R.string.notification_sound;
	    		break;
	    	case RingtoneManager.TYPE_RINGTONE:
	    		id = R.string.ringtone;
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		id = R.string.alarm_sound;
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return getString(id);
    }

    private void applyAudioType(int menuItemId, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and telephony for ringtones; each failure shows a long toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

    	if (playlist != null) {
    		// An out-of-range position yields null and ends in the could-not-get-item toast.
    		AudioItem item = playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null;
	        if (item != null) {
	        	if (item.type.isLiveStream()) {
		            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
	        		return;
	        	}
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    // This device does not have phone capability, so no ringtone is set.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The actual write is done by SetRingtoneService, which receives the item, the
                // playlist folder and the type; its result comes back as a RINGTONE_SET or ERROR
                // broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
	            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as a phone; only PHONE_TYPE_NONE counts
        // as having no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshItem() {
    	// With the menu built, expanding the item shows its progress view; before that the request
    	// is only recorded in refreshPending.
    	if (refreshItem != null) {
    		MenuItemCompat.expandActionView(refreshItem);
    		refreshPending = false;
    	}
    	else {
    		refreshPending = true;
    	}
    }

    private void hideRefreshItem() {
    	if (refreshItem != null) {
    		MenuItemCompat.collapseActionView(refreshItem);
    	}
		// refreshPending is cleared in both cases, so a menu created later will not show progress
		// that has already finished.
		refreshPending = false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
        	int id = v.getId();
            // Play hands this playlist to the service and starts the current index, or 0 without a
            // playlist; the same player type value 3 is set on the service and sent as an extra
            // everywhere this class starts playback.
            if (id == R.id.play) {
                // Play, pause and stop do nothing until the service is bound.
                if (audioService != null) {
        	        audioService.setPlaylist(playlist);
                	audioService.playerType = 3;
                	Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                	svcIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285994_69565d9d78");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }

            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move the local current index and redraw the rows.
                if (isCurrentPlaylistActive()) {
                    Intent svcIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
                // reports.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Without a playlist, repeat counts as OFF; taps cycle OFF to ONE_TRACK to
                // ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
	                case OFF:
	                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	                    break;
	                case ONE_TRACK:
	                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	                    break;
	                case ALL_TRACKS:
	                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	                    break;
	                default:
	                    break;
                }
            }
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the playlist position, both decoded by onContextItemSelected; an
        // invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in applyAudioType.
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285994_69565d9d78");
    }

    private void playTrack(int itemIndex) {
        Intent intent;
        if (playlist != null) {
            // The current index moves even when nothing can be played yet.
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item = null;

        // The item comes from the adapter, so playback needs the adapter, the item and a bound
        // service; without any of these only the index changes.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(itemIndex);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is switched off because the explicit play intent below starts the track.
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing titleView makes the next syncPlaybackUi take the now-playing text from the
            // service.
            titleView = null;
            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected finish the UI update; otherwise the UI is synced now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is either shown as an always-visible icon or removed from the menu.
        boolean allowShare = showShare;
        if (allowShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            if (item != null)
	            {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                item.setIcon(R.drawable.ic_share_black_24dp);
	            }
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed, and any refresh progress
        // requested before the menu existed is applied now; otherwise it is removed and
        // refreshItem cleared, so showRefreshItem only records.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
    		if (refreshPending) {
                showRefreshItem();
    		}
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so the refreshed list can return to it
            // through restoreScrollPosition.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1586285994_69565d9d78");
                handled = true;
                break;
            // The repeat items count as handled only when a playlist exists; otherwise the base
            // class gets them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // Share text comes from the service's now-playing text, skipped when it equals the
                // no_track string, plus the uri for remote items; without a service track it comes
                // from the local current item.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // When neither source yields text, the share text is the listening_to string
                // formatted with ColorResolver's result for accentColor.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorResolver.resolve(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items return false even after changing the mode, so the base class also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        // The item id is a playlist position and the group id picks the action; an item id of -1
        // goes straight to the base class.
        int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            int requestCode = item.getGroupId();
            AudioItem mediaItem = null;
            switch (requestCode) {
            	case 6:
		        	// Group 6 sets pendingItem before showDialog(3), because preparing the
		        	// progress dialog reads it to start the lookup.
		        	if (playlist != null) {
        				mediaItem = playlist.getItem(menuItemId);
        				if (mediaItem != null) {
        		            pendingItem = mediaItem;
				    		showDialog(3);
        				}
		        	}
		        	break;
                // Groups 1 to 3 assign a sound: without write-settings access the user is first
                // sent to the system screen, otherwise the storage permission step follows
                // directly.
                case 1:
                	if (ringtoneAllowed) {
                		if (canWriteSettings()) {
		                	setAudioWithPermission(1, menuItemId);
                		}
                		else {
                			requestWriteSettings(1, menuItemId);
                		}
                	}
                	break;
                case 2:
                	if (notificationAllowed) {
                		if (canWriteSettings()) {
		                	setAudioWithPermission(2, menuItemId);
                		}
                		else {
                			requestWriteSettings(2, menuItemId);
                		}
                	}
                	break;
                case 3:
                	if (alarmAllowed) {
                		if (canWriteSettings()) {
		                	setAudioWithPermission(3, menuItemId);
                		}
                		else {
                			requestWriteSettings(3, menuItemId);
                		}
                	}
                	break;
                // Group 4 shares a text built from the chosen row, not from what is currently
                // playing.
                case 4:
            		if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                        	mediaItem = playlist.getItem(menuItemId);
	                        if (mediaItem != null) {
		                        String playingText = getNowPlayingText(mediaItem);
		                        if (playingText.length() == 0) {
		                            playingText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
		                        }
	                            intent = new Intent(Intent.ACTION_SEND);
	                            intent.setType("text/plain");
	                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
	                        } else {
	                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	                        }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
            		}
                    break;
                // Group 11 downloads a non-live, downloadable item and plays it when the download
                // completes, through a play intent wrapped in a PendingIntent.
                case 11: {
                	if (playlist != null) {
                		mediaItem = playlist.getItem(menuItemId);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep these PendingIntents
                            // distinct, since the system matches PendingIntents by intent and
                            // request code and ignores extras.
                            int notificationId = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String title = mediaItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", menuItemId);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                            if (thePlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", thePlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                            		Shoutcastradio_1586285994_69565d9d78_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
	                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                            }
                            Intent loadIntent = Shoutcastradio_1586285994_69565d9d78_PlaylistManager.createLoadIntent(this,
                            		"Shoutcastradio_1586285994_69565d9d78_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                            		PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent resumePendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (resumePendingIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise an intent starts the service with AUTOPLAY set and the
                                // same PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(mediaItem.uri, false, true, resumePendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", mediaItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", resumePendingIntent);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285994_69565d9d78");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                	}
                    break;
                }
                // Group 12 downloads without auto-play, through the bound cache service if present
                // or a DOWNLOAD intent otherwise.
                case 12: {
                	if (playlist != null) {
                		mediaItem = playlist.getItem(menuItemId);
                        if (mediaItem != null && mediaItem.isDownloadable() && !mediaItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", mediaItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                cacheService.download(mediaItem.uri);
                            }
                        }
                	}
                    break;
                }
                // Group 13 cancels a download only while the cache service is bound.
                case 13: {
                	if (playlist != null && cacheService != null) {
                		mediaItem = playlist.getItem(menuItemId);
                		if (mediaItem != null) {
                    		cacheService.cancelDownload(mediaItem.uri);
                		}
                	}
                    break;
                }
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                	playTrack(menuItemId);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285994_69565d9d78");
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the service's current
                // track in this playlist.
                case 16:
                    if (audioService != null
	                		&& playlist != null
	                		&& playlist.isSamePlaylist(audioService.getPlaylist())
	                		&& playlist.isCurrentIndex(menuItemId)) {
			            audioService.playerType = 3;
			            audioService.setAutoStart(false);
	                	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                	startService(intent);
	                }
                    break;
                case 17:
                    if (audioService != null
	                		&& playlist != null
	                		&& playlist.isSamePlaylist(audioService.getPlaylist())
	                		&& playlist.isCurrentIndex(menuItemId)) {
		                audioService.playerType = 3;
		                audioService.setAutoStart(false);
	                	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                	startService(intent);
	                }
                    break;
                // Group 18 resets the saved position to 0: for the current track it also stops
                // playback first, and for other rows it needs the cache service; rows are redrawn
                // only if something changed.
                case 18: {
                	if (audioService != null && playlist != null) {
                	    boolean changed = false;
                	    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                	        audioService.playerType = 3;
                	        audioService.setAutoStart(false);
                	        audioService.stopPlayback();
                	        if (cacheService != null) {
                	            cacheService.setProgress(playlist.getUri(menuItemId), 0);
                	        }
                	        changed = true;
                	    }
                	    else if (cacheService != null) {
                	        cacheService.setProgress(playlist.getUri(menuItemId), 0);
                	        changed = true;
                	    }
                	    if (changed) {
			                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			                if (adapter != null) {
				                adapter.notifyDataSetChanged();
			                }
                	    }
                	}
                    break;
                }
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                case 19: {
                	if (playlist != null) {
                		mediaItem = playlist.getItem(menuItemId);
                		if (mediaItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", mediaItem.uri);
                                startService(intent);
                            }
                            else {
                                cacheService.deleteCachedFile(mediaItem.uri);
                            }
                		}
                	}
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group reports the item as handled, even when its preconditions failed
            // and nothing was done.
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, carrying over the service's current track and playback
        // state; with no service or no list nothing happens.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one; an equal list needs no index
                // transfer.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different, unequal playlist in the service is left untouched, and the
                    // method returns before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Select the track that the service is currently on.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it points at the item the service is
                    // actually on; otherwise the current item is searched in newPlaylist, first as
                    // an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or another invalid index leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the lists are equal.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // The time view is made visible again because stopping the blink can leave it in its
        // hidden phase.
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        // The seek bar is looked up again after onStop cleared it, then reset with the time text
        // to the start.
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFilePresent(String path) {
        // False when the cache service is not bound or the path is empty; otherwise checks that
        // the file at the service's path exists on storage.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		// Reads the action of the two SetRingtoneService broadcasts registered in onStart;
    		// neither branch changes any state of the activity.
    		String action = intent.getAction();
    		if (!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    	    String action = intent.getAction();
    	    // A loaded playlist replaces the screen's list: repeat is reset to OFF, shuffle is
    	    // kept, the list is synced to the service, rows are refreshed, the list is saved back
    	    // to file and the controls are synced.
    	    if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old screen list; it is also true when the service has no playlist,
                // but false without a bound service.
                boolean isSame = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the new list takes the shuffle mode of the old
                // list, the service or the stored preference.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist serviceList = Shoutcastradio_1586285994_69565d9d78_PlaylistManager.getCurrentPlaylist();
	            if (serviceList != null)
	            {
	            	playlist = serviceList;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	syncServicePlaylist(playlist);
		            refreshList();
	            	savePlaylistToFile();
	            	// When the service was on the old version of this playlist, it receives the
	            	// new instance again after syncServicePlaylist.
	            	if (isSame) {
	            		// Transfer the new playlist to the service.
	                    audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
	            	}

                    syncPlaybackUi();

                    // A paused session of this list resumes the blinking time after the reload.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
            	}
	        }
            else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            	/*
            	 * The playlist does not exist. Start expanding it.
            	 */
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted the same way as a loaded one, but it is not
                // saved here and the controls are not re-synced; the refresh progress is hidden
                // whether or not a list arrived.
                boolean isSame = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            Playlist serviceList = Shoutcastradio_1586285994_69565d9d78_PlaylistManager.getCurrentPlaylist();
	            if (serviceList != null)
	            {
	            	playlist = serviceList;
	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	syncServicePlaylist(playlist);
		            refreshList();
	            	if (isSame) {
	            		// Transfer the new playlist to the service.
	                    audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
	            	}
            	}
	            hideRefreshItem();
	        }
	        else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	            /*
	             * The expanded playlist has been saved to file.
	             */
	        }
	        else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.ERROR".equals(action)) {
	        	// Only ERROR_EXPANDING changes anything, by hiding the refresh progress; other
	        	// statuses are ignored.
	        	String statusStr = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
	            if (statusStr != null) {
	                PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
	                switch (status) {
		                case ERROR_EXPANDING:
		            		hideRefreshItem();
		                	break;
		                default:
		                	break;
	                }
	            }
	        }
    	}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
	        // Every service broadcast is ignored unless the service is playing this screen's
	        // playlist.
	        String action = intent.getAction();
        	if (isCurrentPlaylistActive()) {
	            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
	                String stateStr = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
	                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
	                // Preparing resets the progress and shows the pause button, Playing re-syncs
	                // the controls, Stopped resets them and clears the title, and Paused shows
	                // play and starts blinking; after any state change the rows are redrawn.
	                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
	                switch (state) {
	                    case Preparing: {
	                    	if (audioService != null) {
	                            setTitleText(audioService.getNowPlayingText());
	                    	}
	                        updatePlayButtons(true);
		                    stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
           	    			break;
	                    }
	                    case Playing: {
	                    	syncPlaybackUi();
	                        updatePlayButtons(true);
		                    stopBlinking();
	                        break;
	                    }
	                    case Stopped:
	                        resetProgress();
	                        updatePlayButtons(false);
		                    stopBlinking();
		                    // The title is cleared on stop unless it already shows the no_track
		                    // text.
		                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			                    setTitleText("");
		                    }
	                        break;
	                    case Paused: {
	                        updatePlayButtons(false);
	                        startBlinking();
	                    	break;
	                    }
	                    default:
	                        break;
	                }

	                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
	            else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing; without a seek bar
                        // only the time text changes.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(currentPosition);
	                    setTimeText(TimeFormat.format(currentPosition));
	                }
	                else {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
	                    setTimeText(TimeFormat.format(currentPosition));
	                }
	            }
	            else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	                String playingText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
	            	// Empty text becomes the no_track label; non-empty text arriving while the
	            	// service is stopped is blanked, unless the title already shows no_track.
	            	if (playingText == null || playingText.length() == 0) {
	            		playingText = getString(R.string.no_track);
	            	}
	            	else {
	            		if (audioService != null &&
	            				audioService.getState() == AudioService.PlaybackState.Stopped &&
	            				statusText != null && !statusText.equals(getString(R.string.no_track))) {
	            			// Player is stopped. Clear the text.
	            			playingText = "";
	            		}
	            	}
	                setTitleText(playingText);
	            }
	            else if (!"com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)
	                    && "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
	            	String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
	                if (errorMessage != null) {
	                    setTitleText(errorMessage);
	                }
	            }
        	}
        }

    }

    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
        	// Each run flips the time view once between visible and invisible; it is handed to
        	// blinkController, which startBlinking and stopBlinking start and stop.
        	if (timeView != null) {
	           	if (blinkVisible) {
	           		timeView.setVisibility(View.VISIBLE);
	           	}
	           	else {
	           		timeView.setVisibility(View.INVISIBLE);
	           	}
	           	blinkVisible = !blinkVisible;
        	}
        }
    };

    /**
     * Field initializers run in declaration order, and blinkRunnable is declared above, so it is
     * non-null when passed here.
     */
    private BlinkController blinkController = new BlinkController(blinkRunnable);

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static String eventName() {
    	// Returns "radio_event": the noun "Radio" lower-cased plus the suffix.
    	String noun = "Radio";
    	return noun.toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callbacks do not act on a destroyed activity;
        // audioService is released only here, not in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground, for
        // restoreScrollPosition to use next time.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, the manager's status decides what happens on return: EXPANDED
        // expands again, SAVED reloads with a one-day age limit, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Shoutcastradio_1586285994_69565d9d78_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lookup item is saved only while a lookup is running; onCreate treats its presence as
        // a lookup in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate reads the default 0.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind happens once until onStop clears both flags; the START action with player type
        // 3 binds and creates the service without asking it to play.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // A failed bind leaves cacheBound false, so the next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // all three, so each start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285994_69565d9d78.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService is cleared only in onDestroy, so after a restart this uses the previous
        // reference until the connection callback replaces it.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (timeView != null) {
            // Stops the progress ticks, which would otherwise keep rescheduling while playing.
            timeView.removeCallbacks(progressRunnable);
        }
        // An expandable playlist is written back to file unless the manager is already saving.
        if (playlistExpandable && !Shoutcastradio_1586285994_69565d9d78_PlaylistManager.isBusySaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds if bound or if a bind is still pending, then clears both flags so onStart binds
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so later calls look them up again; a null titleView also
        // lets syncPlaybackUi take the title from the service.
        titleView = null;
        seekBar = null;
        // Collapsing the refresh item also clears refreshPending.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {}

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object; once it is set, syncPlaybackUi
            // and blinking can reflect the current state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            if (audioService != null && isCurrentPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null)
            {
	            // An empty service receives this playlist; a service on the same playlist has its
	            // instance adopted here and by the adapter, so both share index and state; a
	            // different non-empty playlist is left alone.
	            Playlist thePlaylist = audioService.getPlaylist();
                if (thePlaylist == null || thePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(thePlaylist)) {
                        playlist = thePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(thePlaylist);
                        }
                    }
            	}
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on another playlist, can start; one
                // playing, or paused on this playlist, keeps going undisturbed.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (autoPlayTrack >= 0) {
                	if (canStart) {
                		playTrack(autoPlayTrack);
                	}
                    autoPlayTrack = -1;
                    // Both auto-play requests are consumed here so refreshList does not start
                    // playback a second time.
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                	if (canStart) {
                		playTrack(0);
                	}
                	autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's cache file is merged
            // into it.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1586285994_69565d9d78_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheBound is cleared so the next onStart binds again.
            cacheClient = null;
        }
    };

    private String getNowPlayingText(AudioItem item) {
    	String text = "";
		// Builds "title (album, artist, year)" from whichever parts are non-empty; for example,
		// title "T" with only artist "R" gives "T (R)", and all three give "T (A, R, Y)". The
		// local displayUri holds item.year.
		if (item != null) {
	        String title = item.title;
	        if (title != null && title.length() > 0) {
	        	String album = item.album;
	        	String artist = item.artist;
	        	String displayUri = item.year;
	        	boolean hasAlbum = album != null && album.length() > 0;
	        	boolean hasArtist = artist != null && artist.length() > 0;
	        	boolean hasDetail = displayUri != null && displayUri.length() > 0;
	            if (hasAlbum || hasArtist || hasDetail) {
	                text = title + " (";
	                if (hasAlbum) {
	                    text += album;
	                    if (hasArtist) {
	                        text += ", " + artist;
	                    }
	                    if (hasDetail) {
	                        text += ", " + displayUri;
	                    }
	                }
	                else if (hasArtist) {
	                    text += artist;
	                    if (hasDetail) {
	                        text += ", " + displayUri;
	                    }
	                }
	                else {
	                	if (hasDetail) {
	                		text += displayUri;
	                	}
	                }
	                text += ")";
	            } else {
	                text = title;
	            }
	            // Remote items get their uri appended after a space.
	            if (item.isRemote()) {
	                if (text.length() > 0) {
	                    text += " ";
	                }
	                text = text + item.uri;
	            }
	        } else {
	            // With no title, the uri alone is used; a null item or one without title and uri
	            // leaves the text empty.
	            String uri = item.uri;
	            if (uri != null && uri.length() > 0) {
	                text = item.uri;
	            }
	        }
		}
		// The result is always wrapped in the listening_to format string, even when empty.
		text = getString(R.string.listening_to, text);
    	return text;
    }

	private void setTitleText(String text) {
    	// statusText is updated even when no title view exists, so saved state and the Stopped
    	// checks still see the latest text.
    	statusText = text;
    	if (titleView == null) {
           	titleView = (TextView) findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
        	titleView.setText(text);
    	}
    }

    /*
     * Brings the cache state of each playlist item in line with the files on
     * storage and with the current state of the player.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the UI thread and snapshots the service and playlist into locals, so a
            // replacement during the run does not change which list is walked.
            final AudioService playerService = audioService;
            Playlist list = playlist;
            boolean changed = false;
            if (list != null && cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    boolean isSame = list.isSamePlaylist(playerService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isSame ? playerService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    // The loop checks cancellation on every row and stops early once onStop
                    // cancels the task.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                // A row marked downloaded loses the flag when caching is off or
                                // its file is gone; a DOWNLOADED state without the flag gains it
                                // if the file exists, and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageReady && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads resume only with auto-download enabled and for
                                // downloadable, non-live items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and a stopped player leaves its state
                            // unchanged.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState newState;
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!playerService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player service, only the downloaded flag is reconciled with
                    // the files on storage.
                    int size = list.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setDownloaded(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The autoboxed flag is unboxed, and rows are redrawn only if the task was not
            // cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
