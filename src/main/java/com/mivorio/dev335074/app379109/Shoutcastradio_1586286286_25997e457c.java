/*
 * Runs a radio screen that lists a playlist built from resource arrays in a RecyclerView, drives
 * playback through a bound AudioService, and manages per-track downloads through a bound
 * AudioCacheService. When the playlist is expandable, it is not built inline: PlaylistManager
 * intents load, expand or save it as a JSON file, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcasts install the result into the list and the player. onStart binds both services and
 * registers three local broadcast receivers; onStop unbinds, unregisters and saves, so live
 * service references and receivers exist only between those two calls. Ringtone, notification and
 * alarm actions from the context menu pass through a write-settings step and then a
 * storage-permission step before SetRingtoneService is started. Track info is fetched by a
 * background task behind a progress dialog and then shown in a managed dialog whose text fields
 * survive recreation.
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

public class Shoutcastradio_1586286286_25997e457c extends com.mivorio.dev335074.app379109.MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, com.mivorio.dev335074.app379109.PlaylistAdapter.AdapterContextListener
{
	/**
	 * Ids for the two managed dialogs. showDialog builds them in onCreateDialog once and fills
	 * them in onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Request code for the system write-settings screen; its result comes back in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Storage-permission request codes. The same value is also kept in pendingRequestCode, so
	 * onRequestPermissionsResult and requestSavePermission can map it back to a RingtoneManager
	 * type.
	 */
	private static final int REQUEST_CODE_PLAYLIST_RINGTONE = 1;
	private static final int REQUEST_CODE_PLAYLIST_NOTIFICATION = 2;
	private static final int REQUEST_CODE_PLAYLIST_ALARM = 3;

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; used only to answer isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();



	/**
	 * -1 marks the colour as not yet resolved. onCreate resolves it once through ColorResolver.
	 */
	int accentColor = -1;

	/**
	 * Remember which ringtone action and which track are waiting while the user is in a permission
	 * dialog or in the settings screen. -1 means nothing is pending, and every path that finishes
	 * or abandons the chain resets both fields.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	//Item whose track info is being fetched
	AudioItem pendingItem;


	//Track Info Dialog
	View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState reads it from the view,
	 * onPrepareDialog reapplies it, and it is reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings are filled by setTrackInfo and read by onPrepareDialog. A null or
	 * empty value hides that section's heading, divider and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	//Track info download
	TrackInfoTask currentTask;

	//Shoutcast Downloads
	volatile String lastUrl;

	/**
	 * True when the playlist comes from PlaylistManager instead of being built inline. It is saved
	 * across recreation so a restored screen keeps the same path.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only on a fresh launch that did not come from a notification. It lets the first
	 * refreshList or service connection start track 0 once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while a configuration change retains state and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh action view should be expanded once refreshMenuItem exists,
	 * covering requests made before the options menu was built.
	 */
	private boolean refreshAnimating;
	/**
	 * Decides whether the refresh menu entry is kept at all. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is up. It is saved so a recreated screen can tell that a
	 * lookup or dialog was in progress.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;


	//Music Controls
	private AudioService audioService;
	/**
	 * Local-broadcast receivers and service handles. All are created in onStart or on connection
	 * and dropped in onStop.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheCleanupTask cacheTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private Playlist.PlaylistLoader cacheHelper;
	private SeekBar seekBar;
	private TextView timeText, titleText;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private LocalBroadcastManager broadcastManager;
	private int toolbarColor;
	private int toolbarTextColor = 0xDFFFFFFF, themedTextColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the audio connection callbacks. bindRequested marks a bind that is
	 * still in flight, so onStart does not bind twice and onStop still unbinds it.
	 */
	private boolean serviceBound = false, bindRequested = false;
	/**
	 * Gate the context-menu entries built in onCreateTrackMenu and the actions taken in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * A single Toast is reused so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private Toast toast = null;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Each tick applies blinkVisible to the elapsed-time text and then flips it, so the text
	 * alternates between shown and hidden while playback is paused.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(timeText != null)
			{
				timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on the UI
	 * thread. Background lookup callbacks rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at creation.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed by the first
	 * refreshList or service connection and then reset to -1.
	 */
	private int autoPlayTrack = -1;


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Shoutcastradio_1586286286_25997e457c_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent class names come from a string-array resource, not from code.
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper for the "material" key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * super is not called, so whatever the base class does on this hint is skipped for this
	 * screen.
	 */
	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
	 * dialog's scroll. 5400 has nothing left to do here.
	 */
	static void showStreamInfo(Shoutcastradio_1586286286_25997e457c activity, AudioItem item, ShoutcastInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Drops the running lookup and its item. A later onSaveInstanceState then does not store a
	 * finished lookup as still pending.
	 */
	static void clearTrackInfoLookup(Shoutcastradio_1586286286_25997e457c activity) {
		activity.currentTask = null;
		activity.pendingItem = null;
	}

	/**
	 * Used when a new result is shown, so the dialog opens at the top instead of at the previous
	 * offset.
	 */
	static void resetTrackInfoScroll(Shoutcastradio_1586286286_25997e457c activity) {
		activity.trackInfoScrollY = 0;
	}

	static void access$5400(Shoutcastradio_1586286286_25997e457c activity) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1586286286_25997e457c_activity_title);

		// The placeholder is swapped for the radio controls layout. NO_ID lets the inflated root
		// keep the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if(stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is still null and is wired to this
		// activity. onClick then tells them apart by view id.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null)
			stopButton.setOnClickListener(this);

		// The list and its linear layout manager are set up before any playlist exists.
		// refreshList and playTrack later reach the adapter through recyclerView.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1)
			accentColor = ColorResolver.resolve(this);

		// True when the dialog was showing or a lookup was in flight at save time. In that case
		// the playlist load below is requested with a max age of 0 instead of a day.
		boolean trackInfoPending;
		if(savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// Restores the last looked-up stream URL that isNewUrl compares against. The key name
			// pairs with onSaveInstanceState.
			lastUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed back into the title view right away, before any
			// service connects.
			if(statusText != null)
				setTitleText(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent intent = getIntent();
		boolean fromNotification;
		if(intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
			fromNotification = false;

		// Example: a first launch from a plain intent gives true, while a launch with
		// fromNotification=true or any recreation gives false, so track 0 is not started again.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// Decides the playlist source only when PlaylistManager is idle. While the manager is
		// busy, its broadcast installs the playlist later.
		if(!Shoutcastradio_1586286286_25997e457c_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586286286_25997e457c_track_types, R.array.Shoutcastradio_1586286286_25997e457c_track_files);
			if(playlistExpandable)
			{
				needRefresh = true;
				// 86400000 ms is 24 hours. The playlist itself arrives asynchronously through
				// PlaylistManagerReceiver.
				scheduleRefresh(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable lists are built synchronously from the four resource arrays, with
				// repeat OFF and the current shuffle mode. The key and the id (the class name)
				// match those set in expandPlaylist.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Shoutcastradio_1586286286_25997e457c/radio_playlist_22";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
						R.array.Shoutcastradio_1586286286_25997e457c_track_files,
						R.array.Shoutcastradio_1586286286_25997e457c_track_titles,
						R.array.Shoutcastradio_1586286286_25997e457c_track_descriptions,
						R.array.Shoutcastradio_1586286286_25997e457c_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else
		{
			// Only a fresh launch recomputes expandability here. A recreated screen keeps the
			// flags restored from the bundle.
			if(savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1586286286_25997e457c_track_types, R.array.Shoutcastradio_1586286286_25997e457c_track_files);

			// An expansion already running keeps the refresh indicator visible across recreation.
			if(Shoutcastradio_1586286286_25997e457c_PlaylistManager.isExpanding(this))
				startRefreshAction();
		}

		// Hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(defaultDisplay != null)
			lastRotation = defaultDisplay.getRotation();

		// -1 asks applyThemeColor to take the colour from the toolbar theme. onToolbarSwatchReady
		// may later reapply a swatch colour.
		applyThemeColor(-1);
	}

	/**
	 * Checks run in a fixed order: storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and telephony is present when the type is ringtone. Each failure
	 * shows a toast and returns. On success the item, the playlist folder and the type go to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;

		if(playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);

		if(item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		//A live stream can't be used as a ringtone.
		if(item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone radio. Notification and alarm sounds are still
		// allowed on devices without telephony.
		if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent i = new Intent(this, com.mivorio.dev335074.app379109.SetRingtoneService.class);
		i.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
		i.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		i.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(i);
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value. Every caller in this class passes one of the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameResId;
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(nameResId);
	}

	/**
	 * resultCode is not used. Whether settings became writable is re-checked directly, and if so
	 * the stored code and index continue into the storage-permission step. super is always called.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			//If settings can be written now, continue with the pending request.
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestSavePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its views. It stays tied to this dialog instance while the dialog is
				// managed.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
							 .setTitle(R.string.track_info_dialog_title)
							 .setView(trackInfoView)
							 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								 @Override
								 public void onClick(DialogInterface dialog, int which) {
									 // Both OK and cancel clear the flag, so a dismissed dialog is
									 // not reopened after recreation.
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

			case DIALOG_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancelling the progress dialog stops the lookup, clears the pending item and
				// removes the dialog. This runs only when a task is still recorded; once
				// showTrackInfo has cleared currentTask, cancelling does nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});

				dialog = progressDialog;

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Example: with showShareAction true, the share entry is forced into the toolbar with the
		// share icon; otherwise it is removed from the menu.
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh entry survives only for expandable playlists. Its reference is stored so
		// startRefreshAction and stopRefreshAction can expand or collapse it. A refresh requested
		// before the menu existed is started now.
		if(needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(refreshAnimating)
				startRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Delegates to the base class's three-argument overload with the inflater, passing true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// The ad is reloaded into the same content layout used in onCreate.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{

		// A lookup still running is cancelled so its callback cannot show a dialog for a destroyed
		// screen. The services were already unbound in onStop, so only the audio reference is
		// dropped here.
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		audioService = null;


		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Entries that set handled to false fall through to super.onOptionsItemSelected.
		boolean handled = true;
		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_off:
				if(playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				if(playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.repeat_mode_all:
				if(playlist == null)
					handled = false;
				else
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.refresh:
				// Scroll position and playback state are saved before the playlist is rebuilt, so
				// refreshList can restore the scroll once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				sendPlayAnalytics();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1586286286_25997e457c");
				break;
			case R.id.share:
				String text = "";

				// Share text is chosen in this order: the service's now-playing text plus the URI
				// of a remote current item; otherwise the playlist's current item; otherwise the
				// fallback below.
				if(audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as if it were a title.
					if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem item2 = audioService.getCurrentItem();
					if(item2 != null && item2.isRemote())
					{
						if(text.length() > 0)
							text += " ";
						text += item2.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					text = buildNowPlayingText(playlist.getCurrentItem());

				// Fallback when nothing produced text: the listening_to template filled with the
				// value ColorResolver returns for accentColor.
				if(text.length() == 0)
					text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));

				// Creating share intent
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sharingIntent);

				break;
			case R.id.stop:
				// Stopping goes through the service's stop action intent and does nothing until
				// the service is bound.
				if(audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position and playback state are written to this activity's preferences on every
		// pause, so restoreScrollPosition has a recent index.
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Runs on every showDialog. For each of the artist, album, year, stream and
				// description sections, a non-empty string shows the heading, divider and text;
				// otherwise all three are set to GONE. A missing title shows the
				// track_has_no_title string instead.
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView text;
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleView != null)
						titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

					View artistView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistView != null)
							artistView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(text != null)
						{
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistView != null)
							artistView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(text != null)
							text.setVisibility(View.GONE);
					}

					artistView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(artistView != null)
							artistView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(text != null)
						{
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistView != null)
							artistView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(text != null)
							text.setVisibility(View.GONE);
					}

					artistView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(artistView != null)
							artistView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(text != null)
						{
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistView != null)
							artistView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(text != null)
							text.setVisibility(View.GONE);
					}

					artistView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(artistView != null)
							artistView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(text != null)
						{
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistView != null)
							artistView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(text != null)
							text.setVisibility(View.GONE);
					}

					artistView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(artistView != null)
							artistView.setVisibility(View.VISIBLE);
						if(lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if(text != null)
						{
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling right away could be limited by the old content
							// height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
							{
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

						}
					}
					else
					{
						if(artistView != null)
							artistView.setVisibility(View.GONE);
						if(lineView != null)
							lineView.setVisibility(View.GONE);
						if(text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_PROGRESS:
				// This case starts the lookup for pendingItem each time the progress dialog is
				// shown.
				final AudioItem item = pendingItem;
				if(item != null)
				{
					//Check if a shoutcast URL.
					if(item.type.isLiveStream())
					{
						// A live stream is looked up only when its URL differs from lastUrl. For
						// the same URL, empty info is shown at once without a network request.
						if(isNewUrl(item.uri))
						{
							pendingItem = item;

							// A failed lookup records the stream's URL as lastUrl.
							StreamInfoTask.DownloadCallback listener = new Shoutcastradio_1586286286_25997e457c$15(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							currentTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else //Asset or web file.
					{

						pendingItem = item;

						TrackInfoCallback listener = new Shoutcastradio_1586286286_25997e457c$16(this, item);

						if(item.isAsset())
						{
							//Local asset file.
							AssetInfoTask task = new AssetInfoTask(listener);
							currentTask = task;

							try
							{
								// Asset paths are prefixed with the playlist folder when one is
								// set. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3";
								// a null or empty folder opens "a.mp3".
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								if(folder != null && !"".equals(folder))
									filename = folder + "/" + filename;

								task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
							}
							catch(IOException ioe)
							{
								// openFd throws IOException when the asset cannot be opened as a
								// file descriptor. The lookup state is cleared and the $17
								// runnable is posted with the item.
								ioe.printStackTrace();
								currentTask = null;
								pendingItem = null;

								if(handler != null)
								{
									handler.post(new Shoutcastradio_1586286286_25997e457c$17(this, item));
								}
							}
						}
						else
						{
							//Normal web file.
							RemoteInfoTask task = new RemoteInfoTask(listener);
							currentTask = task;

							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example when the dialog is reshown after the
					// lookup ended, the $18 runnable is posted instead of starting a task.
					if(handler != null)
					{
						handler.post(new Shoutcastradio_1586286286_25997e457c$18(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result is checked. setAsRingtone uses pendingTrackIndex, so the
		// index stored in requestSavePermission must still be set when this arrives.
		switch(requestCode)
		{
			case REQUEST_CODE_PLAYLIST_RINGTONE:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_PLAYLIST_NOTIFICATION:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_PLAYLIST_ALARM:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after any result, including request codes handed to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react to a restart. Status EXPANDED triggers a fresh
		// expansion, SAVED schedules a load with a one-day max age, and any other status does
		// nothing.
		if(playlistExpandable)
		{
			AdHelper.resume();

			PlaylistStatus status = Shoutcastradio_1586286286_25997e457c_PlaylistManager.readStatus(this);

			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				scheduleRefresh(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is in progress; onPause clears the flag again.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// An in-flight lookup's item is saved, so onCreate treats the lookup as pending and
		// onPrepareDialog can restart it.
		if(pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

		outState.putString("LastBad7Html", lastUrl);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// no TrackInfoScrollY key is written, and onCreate falls back to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The dialog text is saved even when hidden. Each key pairs with a read in onCreate.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		//Get the player type.
		playerMode = com.mivorio.dev335074.app379109.PodcastPreferences.getPlayerType(this);

		//Bind to the audio service.
		if(!serviceBound && !bindRequested)
		{
			// bindRequested is set before binding, so a second onStart before the connection
			// arrives does not bind again. The value 3 is the same player type this class writes
			// everywhere.
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, com.mivorio.dev335074.app379109.AudioService.class);
			intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache is started, so that it outlives the screen while it downloads, and bound.
		if(!cacheBound)
		{
			Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
			startService(cacheIntent);
			// cacheBound holds bindService's return value until onServiceConnected sets it again.
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and nulls the field, so the next onStart registers a fresh one. All three use
		// LocalBroadcastManager.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if(setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		// Does nothing until the audio service has connected and is playing this playlist.
		refreshPlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if (timeText != null)
		{
			// Stops the once-a-second progress loop that refreshPlaybackUi posts on the time view.
			timeText.removeCallbacks(progressUpdater);
		}

		// The playlist is saved on each stop unless PlaylistManager is already saving or
		// expanding.
		if(playlistExpandable && !Shoutcastradio_1586286286_25997e457c_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is included so a bind still waiting for its connection is also released.
		if(serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// These views are dropped so they are looked up again. A null titleText also lets
		// refreshPlaybackUi reset the title after restart.
		titleText = null;
		seekBar = null;

		// Collapses the refresh indicator and clears refreshAnimating, so the indicator is not
		// restarted after stop.
		stopRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
		//-1 means no swatch color is available.
		if(toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if(bar != null)
				bar.setBackgroundColor(this.toolbarColor);
		}

		applyThemeColor(toolbarTextColor);
	}

	/**
	 * Builds the event name from the type string: "Radio" becomes "radio_event".
	 */
	private static String sendPlayAnalytics()
	{
		return "Radio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs()
	{
		// Named preferences store the PLAYLIST_MODE and REPEAT_MODE keys. They are separate from
		// the per-activity preferences that hold the scroll index.
		return this.getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", MODE_PRIVATE);
	}
	private void restoreScrollPosition()
	{
		// Reads the row index saved by savePlaybackState; with nothing saved it scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int savedIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(savedIndex);
		}
	}

	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// The first fully visible row is stored. -1, which occurs when no row is completely
			// visible such as with an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						// The playback state name and current index are written only when a
						// playlist exists. commit writes synchronously before returning.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}

		}
	}

	private boolean isPlaybackActive()
	{
		// True only when the service is bound and its playlist is the same list as this screen's.
		// Most UI updates check this so playback belonging to another playlist does not drive
		// these controls.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void applyThemeColor(int color)
	{
		//-1 means no color was given, so the toolbar theme decides.
		if(color == -1)
		{
			int toolbarThemeResId = com.mivorio.dev335074.app379109.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0)
			{
				color = com.mivorio.dev335074.app379109.ThemeUtils.getPrimaryColor(com.mivorio.dev335074.app379109.ThemeUtils.getThemedContext(this, toolbarThemeResId));
				toolbarTextColor = color;
			}
		}
		else
			toolbarTextColor = color;

		themedTextColor = toolbarTextColor;

		// The secondary colour is derived from the toolbar theme and the chosen text colour. It is
		// stored in themedTextColor, while the views below use toolbarTextColor.
		int toolbarThemeResId = com.mivorio.dev335074.app379109.ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0)
		{
			themedTextColor = com.mivorio.dev335074.app379109.ThemeUtils.getSecondaryColor(com.mivorio.dev335074.app379109.ThemeUtils.getThemedContext(this, toolbarThemeResId), toolbarTextColor);
		}

		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its colour. The title and time texts get the same colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

		TextView text = (TextView)findViewById(R.id.track_title);
		if(text != null)
			text.setTextColor(toolbarTextColor);

		text = (TextView)findViewById(R.id.time_current);
		if(text != null)
			text.setTextColor(toolbarTextColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null)
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	//Music Control Methods
	//Implement OnClickListener
	@Override
	public void onClick(View v)
	{
		if(v == null)
			return;

		final int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				//Play current track.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Playback starts at the playlist's current index, or at 0 when there is no
				// playlist.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
				i.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
				startService(i);
				sendPlayAnalytics();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586286286_25997e457c");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if(id == R.id.prev)
		{
			// When the service is playing this playlist, previous and next are sent to it.
			// Otherwise only the local selection moves and the list is redrawn, with nothing
			// played.
			if(isPlaybackActive())
			{
				Intent i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlaybackActive())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			// Toggles between the two shuffle modes and confirms the new mode with a toast.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if(id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Without a playlist the
			// mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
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

	//Called by PlaylistAdapter when a track is clicked.
	@Override
	public void onItemClick(int trackIndex)
	{
		// Negative positions, such as -1 for a row without a position, are ignored.
		if(trackIndex < 0)
			return;
		playTrack(trackIndex);
		sendPlayAnalytics();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586286286_25997e457c");
	}

	//Called by PlaylistAdapter to build a track's context menu.
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		// Each entry's group id names the action and its item id carries the track index, which is
		// how onContextItemSelected recovers both. The track-info entry (group 6) appears only
		// when the item exists.
		AudioItem item;

		if(playlist != null && playlist.isValidIndex(trackIndex))
		{
			item = playlist.getItem(trackIndex);

			// The group is the action, the item id is the track index.
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if(ringtoneAllowed && hasTelephony())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

			if(notificationAllowed)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

			if(alarmAllowed)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

			if(shareAllowed)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// An item id of -1 carries no track index and goes straight to super. Every handled group
		// returns true even when its guards skip the action.
		if(item.getItemId() != -1)
		{
			int trackIndex = item.getItemId();
			AudioItem audioItem;
			Intent i = null;

			switch(item.getGroupId()) {
				case 1:
					// Groups 1-3 follow the same chain. If system settings are writable the
					// storage step runs now; otherwise the user is first sent to the
					// write-settings screen with the code and index remembered.
					if(ringtoneAllowed)
					{
						if(canWriteSettings())
							requestSavePermission(REQUEST_CODE_PLAYLIST_RINGTONE, trackIndex);
						else
							requestWriteSettingsPermission(REQUEST_CODE_PLAYLIST_RINGTONE, trackIndex);
					}
					break;
				case 2:
					if(notificationAllowed)
					{
						if(canWriteSettings())
							requestSavePermission(REQUEST_CODE_PLAYLIST_NOTIFICATION, trackIndex);
						else
							requestWriteSettingsPermission(REQUEST_CODE_PLAYLIST_NOTIFICATION, trackIndex);
					}
					break;
				case 3:
					if(alarmAllowed)
					{
						if(canWriteSettings())
							requestSavePermission(REQUEST_CODE_PLAYLIST_ALARM, trackIndex);
						else
							requestWriteSettingsPermission(REQUEST_CODE_PLAYLIST_ALARM, trackIndex);
					}
					break;
				case 4:
					// Shares the selected track's text. An empty result falls back to the same
					// template as the options-menu share.
					if(shareAllowed)
					{
						if(playlist != null)
						{
							AudioItem audioItem2 = playlist.getItem(trackIndex);
							if(audioItem2 != null)
							{
								String text = buildNowPlayingText(audioItem2);

								if(text.length() == 0)
									text = getString(R.string.listening_to, com.mivorio.dev335074.app379109.ColorResolver.resolve(this, accentColor));

								// Creating share intent
								Intent sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
								i = sharingIntent;
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if(i != null)
							startActivity(i);
					}
					break;

				case 11:
					//Download the track and play it when done.
					if(playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// A separate request code from IdGenerator.next() for each
							// PendingIntent keeps them from being merged with earlier ones created
							// from equal intents.
							int requestId = com.mivorio.dev335074.app379109.IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
							if(currentPlaylist != null)
								playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1586286286_25997e457c_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
							// The load intent is embedded as a PendingIntent, so whoever fires the
							// play intent can also have the playlist JSON reloaded.
							Intent loadIntent = Shoutcastradio_1586286286_25997e457c_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1586286286_25997e457c_playlist.json");
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, com.mivorio.dev335074.app379109.IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if(autoPlayIntent != null)
							{
								//The cache service is bound, so we perform the action directly.
								if(audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
								}
								//Unbound mode.
								else
								{
									i = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev335074.app379109.AudioCacheService.class);
									i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(i);
								}
								sendPlayAnalytics();
								getActivityTitleForAnalytics();
								Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586286286_25997e457c");
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 12:
					//Download track.
					if(playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						// Plain download, with no auto-play. Live streams and non-downloadable
						// items are skipped.
						if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							//The cache service is bound, so we can use it directly.
							if(audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							//Unbound mode.
							else
							{
								i = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), com.mivorio.dev335074.app379109.AudioCacheService.class);
								i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break;
				case 13:
					//Cancel download
					if(playlist != null && audioCacheService != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;
				case 14:
				case 15:
					playTrack(trackIndex);
					sendPlayAnalytics();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586286286_25997e457c");
					break;
				case 16:
					if(audioService != null && playlist != null)
					{
						// Pause (16) and stop (17) act only when the tapped row is the service's
						// current track in this same playlist. Auto-start is switched off first.
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if(playing)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case 17:
					if(audioService != null && playlist != null)
					{
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						if(playing)
						{
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break;
				case 18:
					//Stop
					if(audioService != null && playlist != null)
					{
						// The row's cache progress is reset to 0 whether or not it was playing,
						// but only when the cache service is bound. The list is redrawn only when
						// something changed.
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
						boolean updated = false;
						if(playing)
						{
							//Stop current track.
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();

							if(audioCacheService != null)
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							updated = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							updated = true;
						}
						if(updated)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}

					}
					break;
				case 19:
					//Delete cached file.
					if(playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							//The cache service is bound, so we can use it directly.
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							//Unbound mode.
							else
							{
								i = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev335074.app379109.AudioCacheService.class);
								i.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break;
				//Get track info
				case 6:
					if(playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							// Only records the item and shows the progress dialog; onPrepareDialog
							// starts the actual lookup.
							pendingItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	private boolean hasTelephony()
	{
		// Defaults to true when the telephony service is unavailable. Only PHONE_TYPE_NONE gives
		// false.
		boolean result = true;
		TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (systemService != null && systemService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {

			result = false;
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(int reason, int trackIndex)
	{
		// The code and index are kept across the trip to the settings screen. onActivityResult
		// resumes with them, and the negative button or cancel clears them.
		pendingRequestCode = reason;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener callback;

		callback = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the write-settings page for this package.
						// REQUEST_CODE_WRITE_SETTINGS routes the return to onActivityResult.
						intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), callback, cancelCallback);
	}

	private void requestSavePermission(final int requestCode, int trackIndex)
	{
		// The code and index are stored first, because both the rationale dialog and the
		// asynchronous permission result read them later.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// While storage permission is missing, this branch shows a rationale or asks directly,
		// then returns. setAsRingtone then runs from onRequestPermissionsResult, and the pending
		// values stay set until then.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener callback;

				callback = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode is used as the permission request code, so
								// the result is dispatched by the same 1-3 switch.
								ActivityCompat.requestPermissions(Shoutcastradio_1586286286_25997e457c.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelCallback = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(message, callback, cancelCallback);

				// The result arrives in onRequestPermissionsResult().
			}
			else
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission is already granted, so the action runs now and the pending state is cleared.
		switch(requestCode)
		{
			case REQUEST_CODE_PLAYLIST_RINGTONE:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_PLAYLIST_NOTIFICATION:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_PLAYLIST_ALARM:
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelCallback)
	{
		// The same listener serves both buttons and tells them apart by the which argument.
		// Dismissing by back or outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The service instance is taken from the binder's serviceRef. The shared cache file is
			// selected and this screen's own cache file is merged into it.
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Shoutcastradio_1586286286_25997e457c_cache.dat");
			// With the cache at hand, the rows' cache states are brought up to date.
			cacheTask = new CacheCleanupTask();
			cacheTask.activity = Shoutcastradio_1586286286_25997e457c.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag and the loader helper are cleared on disconnect.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	private void scheduleRefresh(long maxAgeMillis)
	{
		// Asks PlaylistManager to load the saved JSON, giving a maximum age in milliseconds. It
		// answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1586286286_25997e457c_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586286286_25997e457c_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old list. The service is updated only if it has no playlist or
				// holds the same list.
				boolean updatePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Shoutcastradio_1586286286_25997e457c_PlaylistManager.getCurrentPlaylist();
				if(list != null)
				{
					playlist = list;
					// A loaded playlist always gets repeat OFF and keeps the screen's current
					// shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					playlistLoadedInline(playlist);

					refreshList();

					// The loaded list is written back through PlaylistManager, and the
					// paused-state blink resumes if the service is paused on it.
					savePlaylist();

					if(updatePlayback)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				//The playlist wasn't found on disk, so expand it.
				expandPlaylist();
			}
			else if("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updatePlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist list = Shoutcastradio_1586286286_25997e457c_PlaylistManager.getCurrentPlaylist();
				if(list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					playlistLoadedInline(playlist);

					refreshList();

					// Same installation as a load, but without saving here, because expandPlaylist
					// asks the manager to save after expanding. The refresh indicator is stopped
					// either way.
					if(updatePlayback)
					{
						audioService.setPlaylist(playlist);

						audioService.playerType = 3;
					}
				}

				stopRefreshAction();
			}
			else if("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
				if(text != null)
				{
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant. Only ERROR_EXPANDING affects this screen.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch(status)
					{
						case ERROR_EXPANDING:
							stopRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void expandPlaylist()
	{
		// Seeds the manager with a playlist that has the same key, id and modes as the inline
		// build. The four resource ids and the file name go into the intent, and
		// SAVE_AFTER_EXPANDING asks for the result to be stored.
		Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1586286286_25997e457c_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Shoutcastradio_1586286286_25997e457c/radio_playlist_22";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Shoutcastradio_1586286286_25997e457c_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev335074.app379109.R.array.Shoutcastradio_1586286286_25997e457c_track_files);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev335074.app379109.R.array.Shoutcastradio_1586286286_25997e457c_track_titles);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev335074.app379109.R.array.Shoutcastradio_1586286286_25997e457c_track_descriptions);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev335074.app379109.R.array.Shoutcastradio_1586286286_25997e457c_track_types);
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586286286_25997e457c_playlist.json");
		intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh indicator is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// stops it.
		startRefreshAction();
	}

	private void savePlaylist()
	{
		Intent i = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1586286286_25997e457c.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1586286286_25997e457c_PlaylistManager.class);
		i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1586286286_25997e457c_playlist.json");
		// The manager's current playlist is set before the SAVE intent is started.
		Shoutcastradio_1586286286_25997e457c_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	private void playlistLoadedInline(Playlist parent)
	{
		// Moves the service onto a freshly loaded playlist (parent) while keeping its place. If
		// the service's playlist (child) is a different list altogether, nothing changes.
		// Otherwise the playing track is located in the new list and the playback state is copied
		// over.
		if(audioService == null || parent == null)
			return;

		Playlist child = audioService.getPlaylist();

		if(child != null)
		{
			Playlist.ensureInitialized();

			if(!child.isEqualTo((Object)playlist))
			{
				if(!child.isSamePlaylist(parent))
					return;

				//Find the playing track in the new playlist.
				int currentIndex = child.getCurrentIndex();
				// The child's index is used when its item there is still the service's current
				// item. Otherwise the current item is searched in the new list by item, then by
				// URI. Example: the playing URI at index 3 before and at index 5 after gives
				// current index 5.
				if(currentIndex == -1 || !AudioItem.areSame(child.getItem(currentIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
					{
						currentIndex = parent.indexOf(currentItem);

						if(currentIndex == -1)
							currentIndex = parent.indexOf(currentItem.uri);
					}
					else
						currentIndex = -1;
				}

				// An index that is not valid in the new list, including -1, leaves its current
				// index unchanged.
				if(parent.isValidIndex(currentIndex))
					parent.setCurrentIndex(currentIndex);
			}

			//Carry the playback state over to the new playlist.
			parent.playbackState = audioService.getState();
		}

		// Reached also when the service had no playlist at all, which hands it the new list
		// directly.
		audioService.setPlaylist(parent);
		audioService.playerType = 3;
	}

	private void refreshList()
	{
		if(recyclerView == null)
			return;

		// The adapter is created once and later only given the new playlist, so the list and its
		// scroll state are reused.
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1586286286_25997e457c));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			// An explicit AutoPlayTrack takes priority and is consumed either way. It plays only
			// if the service is stopped, or paused on a different list, so a paused track of this
			// same list is not replaced.
			if(autoPlayTrack >= 0)
			{
				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				// Without an explicit track, track 0 starts only on a fresh launch. With no
				// service yet, both flags stay set for onServiceConnected.
				if(!autoPlayPending)
					return;

				boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());

				if(audioService.isStopped() || (audioService.isPaused() && !isCurrentList))
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;

		if(mode == null)
		{
			// The local playlist's mode comes first, then the service's, then SEQUENTIAL.
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String extraText)
	{
		// Both the local and the service's playlist get the mode, and it is stored by enum name
		// under PLAYLIST_MODE. The toast shows only for non-empty text.
		if(playlist != null)
			playlist.shuffleMode = mode;

		Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

		if(activePlaylist != null)
			activePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(extraText != null && extraText.length() > 0)
			showToast(extraText);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String extraText)
	{
		// The service, the local playlist and the preferences get the same mode, stored by enum
		// name under REPEAT_MODE.
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(extraText != null && extraText.length() > 0)
			showToast(extraText);
	}

	private void startRefreshAction()
	{
		boolean doAnim;

		// With a menu item, its action view is expanded now. Without one, refreshAnimating is set
		// so onCreateOptionsMenu starts it once the item exists.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			doAnim = false;
		}
		else
			doAnim = true;
		refreshAnimating = doAnim;
	}

	private void stopRefreshAction()
	{
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void refreshPlaybackUi()
	{
		if(audioService != null && isPlaybackActive())
		{
			//Update display, time and play/pause buttons.
			if(audioService.hasTrack())
			{
				// The title is set here only while titleText is null, which after onStop or
				// playTrack makes the title refresh from the service.
				if(titleText == null)
					setTitleText(audioService.getNowPlayingText());
				int timeElapsed = audioService.getPosition();
				// A position of -1 from the service is shown as "0:00".
				setTimeText(timeElapsed != -1 ? TimeFormat.format(timeElapsed) : "0:00");
				if(audioService.isPlaying() && timeText != null)
				{
					// Any earlier post is removed before reposting, so only one progress loop
					// ticks at a time.
					timeText.removeCallbacks(progressUpdater);
					timeText.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999", remote URI u gives "Song (A, 1999)
	 * u" inside the listening_to template. Without a title the URI alone is used, and with neither
	 * the template gets an empty string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				nowPlayingText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				//If there is extended info, show it in parenthesis. Otherwise, just show the name.
				if(hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText += " (";
					if(hasArtist)
					{
						nowPlayingText += artist;
						if(hasAlbum)
							nowPlayingText += ", " + album;
						if(hasYear)
							nowPlayingText += ", " + year;
					}
					else if(hasAlbum)
					{
						nowPlayingText += album;
						if(hasYear)
							nowPlayingText += ", " + year;
					}
					else if(hasYear)
						nowPlayingText += year;

					nowPlayingText += ")";
				}

				if(item.isRemote())
					nowPlayingText += (nowPlayingText.length() > 0 ? " " : "") + item.uri;
			}
			// If no name, use the url.
			else if(item.uri != null && item.uri.length() > 0)
				nowPlayingText = item.uri;
		}

		nowPlayingText = getString(R.string.listening_to, nowPlayingText);

		return nowPlayingText;
	}

	private void setTitleText(String text)
	{
		// The text is kept in statusText so it survives recreation. The view is looked up lazily.
		statusText = text;
		if(titleText == null)
			titleText = (TextView)findViewById(R.id.track_title);
		if(titleText != null)
			titleText.setText(text);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Exactly one of play and pause is shown. Playing counts only when the service is playing
		// this screen's playlist.
		boolean playerPlaying = playing && isPlaybackActive();

		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			if(playerPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			if(playerPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Starts playback in the AudioService.
	 */
	private void playTrack(int trackIndex)
	{
		// The current index is set before the item is read through the adapter. Without an adapter
		// item or a service, only the index changes.
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
			startService(i);
			// Clearing the title reference makes the next refreshPlaybackUi set the title from the
			// new track.
			titleText = null;

			// If the service is not bound yet, the play intent is also used to bind. The UI is
			// refreshed from onServiceConnected instead of here.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if(text != null && text.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Updates the seek bar (if it exists) and the elapsed time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Each run updates the time, and the seek bar when present, then reposts itself after
			// 1000 ms while the service is playing. The loop therefore ends by itself once
			// playback stops.
			if(	audioService != null)
			{
				int timeElapsed;
				if(seekBar != null)
				{
					timeElapsed = audioService.getPosition();
					if(timeElapsed != -1)
					{
						seekBar.setProgress(timeElapsed);
						setTimeText(TimeFormat.format(timeElapsed));
					}
					else
					{
						seekBar.setProgress(timeElapsed);
						setTimeText("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					timeElapsed = audioService.getPosition();
					if(timeElapsed != -1)
						setTimeText(TimeFormat.format(timeElapsed));
					else
						setTimeText("0:00");

					if(audioService.isPlaying())
					{
						timeText.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void setTimeText(String text)
	{
		// The view is found lazily and rechecked on each call, so calls before the controls exist
		// do nothing.
		if(timeText == null)
			timeText = (TextView)findViewById(R.id.time_current);
		if(timeText != null)
			timeText.setText(text);
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	/**
	 * Makes the time visible again, since the blinker may have stopped on its hidden phase.
	 */
	private void stopBlinking()
	{
		if(blinker != null && timeText != null)
		{
			blinker.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar, if present, and the time text back to zero.
	 */
	private void resetProgress()
	{
		if(seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	private boolean isCachedFileAvailable(String fileName)
	{
		// Checks that the cache service's path for the name exists on disk. CacheCleanupTask calls
		// it from its background thread.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// On connection the controls are refreshed first, and the blink restarts if the
			// service is paused on this playlist.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			if(audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if(playlist == null || audioService == null)
				return;

			Playlist child = audioService.getPlaylist();

			// If the service already holds this same list, the screen adopts the service's
			// instance, so both share one current index and state. If the service has no playlist
			// or an empty one, it is given this screen's list.
			if(child != null && child.size() != 0)
			{
				if(playlist.isSamePlaylist(child))
				{
					playlist = child;

					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(child);
				}
			}
			else
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// Uses child from before any hand-over. Example: a service paused on this same list
			// gives false, so nothing is auto-played over it.
			boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !(child != null && playlist.isSamePlaylist(child)));
			// An explicit track wins over the fresh-launch default. Both flags are cleared either
			// way, so auto-play happens at most once per launch.
			if(autoPlayTrack >= 0)
			{
				if(canAutoPlay)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				if(canAutoPlay)
					playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the service reference stays set.
			serviceBound = false;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{

		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if(!isPlaybackActive())
				return;

			if("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");

				intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name. After any known state the
				// list is redrawn, so row indicators follow the player.
				switch(AudioService.PlaybackState.valueOf(text))
				{
					case Preparing:
						if(audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop clears the title unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position defaults to 0 when the extra is absent.
					int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormat.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(position));
				}
			}
			else if("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, new text blanks the title unless
				// no_track is already shown.
				if(text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTitleText(text);
			}
			else if("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action))
			{
				// Playback errors replace the title text.
				String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
				if(text != null)
					setTitleText(text);
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant, so this is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Reconciles each playlist row's cache entry on a background thread, reading the activity's
	 * fields directly and checking isCancelled before each item.
	 */
	final class CacheCleanupTask extends AsyncTask<Void, Void, Boolean>
	{
		Shoutcastradio_1586286286_25997e457c activity;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			final AudioService playerService = activity.audioService;
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if(currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both settings are read once per run.
				boolean canAutoCache = CacheSettings.isCacheEnabled();
				boolean canAutoDownload = CacheSettings.isAutoDownloadEnabled();

				if(playerService != null)
				{
					boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
					// When this list is not the service's, AudioItem.empty() stands in for the
					// current item, so no row counts as current.
					AudioItem currentAudioItem = playlistIsCurrent ? playerService.getCurrentItem() : AudioItem.empty();
					int size = currentPlaylist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem == null)
							continue;

						String url = audioItem.uri;
						boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

						if(activity.audioCacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							// A downloaded entry loses that flag when caching is off or its file
							// is gone. An entry in state DOWNLOADED without the flag gains it if
							// the file exists, and falls back to NONE otherwise.
							if(cacheItem.downloaded)
							{
								if(!(canAutoCache && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setDownloaded(url, false);
									changed = true;
								}
							}
							else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(canAutoCache && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);

								changed = true;
							}

							CacheItem.CacheState prevState = cacheItem.state;

							// Queued entries start downloading only when auto-download is on and
							// the item is a downloadable non-stream. PLAYING or STREAMING marks on
							// rows that are not current are turned into STOPPED.
							if(canAutoDownload && prevState == CacheItem.CacheState.QUEUED)
							{
								if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.download(audioItem.uri);
							}
							//Clear the playing/streaming state of items that aren't current.
							else if((prevState == CacheItem.CacheState.PLAYING || prevState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !isCurrentItem))
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						//Set the playback state of the current item.
						if(playlistIsCurrent && isCurrentItem)
						{
							// The current row gets STREAMING, PLAYING or PAUSED from the player. A
							// stopped player leaves it unchanged.
							CacheItem.CacheState state;
							if(playerService.isPlaying())
							{
								if(playerService.isStreaming())
									state = CacheItem.CacheState.STREAMING;
								else
									state = CacheItem.CacheState.PLAYING;
							}
							else if(playerService.isPaused())
								state = CacheItem.CacheState.PAUSED;
							else
								continue;

							activity.audioCacheService.setStatus(url, state);
							changed = true;
						}
					}
				}
				else
				{
					// Without a player service, only the downloaded-flag rules run; playback marks
					// are left unchanged.
					int size = currentPlaylist.size();
					for(int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if(audioItem == null)
							continue;

						String url = audioItem.uri;

						if(activity.audioCacheService.containsItem(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

							if(cacheItem.downloaded)
							{
								if(canAutoCache && activity.isCachedFileAvailable(cacheItem.fileName))
									continue;

								activity.audioCacheService.setDownloaded(url, false);
							}
							else
							{
								if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;

								if(canAutoCache && activity.isCachedFileAvailable(cacheItem.fileName))
									activity.audioCacheService.setDownloaded(url, true);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
							}

							changed = true;
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when the task was not cancelled and some entry changed.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo info)
	{
		String extraInfo;
		// info equal by reference to ShoutcastInfo.empty() is treated like null. Example: title
		// "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune".
		if(info != null && info != ShoutcastInfo.empty())
		{
			String lineSep = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;

			//Build the more detailed description
			extraInfo =
					getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			extraInfo = "";
		}

		trackInfoShoutcast = extraInfo;
		// Artist, album and year are always blanked, so onPrepareDialog hides those sections. Only
		// title, stream info and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup state is cleared at once, on whatever thread calls this. The dialog work is
		// posted to the UI-thread handler because dialogs must be shown there.
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so the next lookup
					// rebuilds it and its prepare step runs again.
					removeDialog(DIALOG_PROGRESS);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewUrl(String url) {
		// A null URL never counts as new. lastUrl is volatile, so a value written on another
		// thread is seen here.
		return url != null && !url.equals(lastUrl);
	}
}
