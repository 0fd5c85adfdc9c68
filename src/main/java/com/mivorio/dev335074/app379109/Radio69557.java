/*
 * Runs a radio screen that lists a playlist in a RecyclerView and plays it through a bound
 * AudioService, while a bound AudioCacheService keeps download and cache states. The playlist is
 * built either straight from resource arrays or by Radio69557_PlaylistManager. That manager is
 * sent LOAD, EXPAND and SAVE intents and answers with local broadcasts handled by
 * PlaylistManagerReceiver; the playlist object itself travels through the manager's static
 * setLoadedPlaylist and getLoadedPlaylist. When the service holds the same playlist as the
 * playlist field, the control buttons and menu entries go to the service; otherwise they act on
 * the local copy. onStart binds both services and registers three receivers, and onStop undoes
 * each of these, so any callback may find audioService or cacheService null. Ringtone,
 * notification and alarm requests pass a write-settings check and a storage permission request
 * before SetRingtoneService is started.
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

/**
 * The activity is its own listener in three roles: for the play, pause and stop buttons (onClick),
 * for taps on playlist rows (onItemClick), and for the per-row context menu (onCreateTrackMenu and
 * onContextItemSelected).
 */
public class Radio69557 extends MivorioActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.AdapterContextListener {


	/** Returns a human-readable version of the ringtone type. */
	private String getTypeLabel(int type) {
		String label = "";
		// Accepts the sound type codes that startSetRingtone receives: 1, 2 and 4. The alarm entry
		// uses menu group 3, and requestSaveTrack and onRequestPermissionsResult turn that into 4
		// before it arrives here.
		switch (type) {
			case 1:
				label = getString(R.string.ringtone);
				break;
			case 2:
				label = getString(R.string.notification_sound);
				break;
			case 4:
				label = getString(R.string.alarm_sound);
				break;
			default:
				// Any other code throws IllegalArgumentException. A caller that passes the menu
				// group 3 instead of the mapped alarm type 4 therefore fails here while building
				// its toast text.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return label;
	}

	/** Returns the event name, used when logging events. */
	private static String getEventName() {
		// Lower-cases the fixed word and appends the suffix, so the result is "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored, so a tap that reports no adapter position (-1) neither
		// changes the current track nor sends an analytics event.
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics
		String eventName = getEventName();
		String eventLabel = getActivityTitleForAnalytics();
		// The event uses fixed category, action and label strings, so taps on different rows are
		// logged identically.
		Analytics.trackEvent("Radio", "Play", "Radio69557");
	}

	/**
	 * -1 marks the accent color as not yet resolved; onCreate then fills it from
	 * ColorResolver.resolve, and the share fallbacks pass it back to ColorResolver.
	 */
	int accentColor = -1;

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int trackIndex) {

		// No entries are added for a missing playlist or an out-of-range index, so the menu stays
		// empty in that case.
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The group id picks the action and the item id carries the track index;
			// onContextItemSelected reads the two back with getGroupId and getItemId. Group 6
			// opens the track info dialog.
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Groups 1 to 4 stand for ringtone, notification sound, alarm sound and share, and match
		// the cases in onContextItemSelected. The ringtone entry also needs hasTelephony, which
		// counts a missing TelephonyManager as having a phone. With the fields' initial values,
		// only the share entry is added besides track info.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundAllowed) {
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundAllowed) {
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The localized activity title is what onItemClick and the other analytics calls compute
		// as the event label.
		return getString(R.string.Radio69557_activity_title);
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
		// The names are read from a string array resource rather than derived from the class
		// hierarchy.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private static boolean enabled;
	private static MivorioActivity.ActivityHelper parentChecker;
	static {
		// The static block runs once per class load, so every instance of this screen shares one
		// ActivityHelper.
		enabled = true;
		parentChecker = new MivorioActivity.ActivityHelper();
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared helper, with this activity and the fixed key
		// "material" as input.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	
	/** Receives broadcasts from the ringtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives the RINGTONE_SET and ERROR actions that onStart registers through the local
			// broadcast manager.
			String action = intent.getAction();
			if (!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/** Updates the service's playlist and current track to match the given playlist. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new playlist exist. When the service has no
		// playlist of its own, it simply takes the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				// Makes sure Playlist's shared setup has run before the comparison methods below
				// are used.
				Playlist.ensureInitialized();
				// Both callers assign the playlist field before calling, so this compares the
				// service's copy with the new playlist itself. When they are already equal, the
				// index search is skipped and only the playback state is copied across.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// A different playlist identity means the service is playing some other list.
					// The method then returns without touching the service, which keeps its own
					// playlist.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// - Set the correct current track.
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The service's index is rebuilt when it is -1 or no longer points at the item
					// being played. The item is looked up in the new list by value first, then by
					// URI. For example, if the playing item is at index 3 in the old list and its
					// URI is at index 5 in the new one, the new playlist's current index becomes
					// 5.
					if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex),
						audioService.getCurrentItem())) {
						AudioItem currentAudioItem = audioService.getCurrentItem();
						if (currentAudioItem != null) {
							currentIndex = newPlaylist.indexOf(currentAudioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentAudioItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// Only a valid index is applied. A -1 from a failed lookup leaves the new
					// playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// - Copy current status back in.
				newPlaylist.playbackState = audioService.getState();
			}

			// - Set the service to the new playlist.
			audioService.setPlaylist(newPlaylist);
			// The playlist is handed over together with player type 3, which every handover to the
			// service in this activity sets.
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Handles the manager's replies: a loaded playlist replaces the field,
			// PLAYLIST_NOT_LOADED triggers a full expansion, an expanded playlist replaces the
			// field without another save, and ERROR with ERROR_EXPANDING stops the refresh
			// spinner.
			if ("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the field is replaced. It is true when the service has no
				// playlist yet or is on the same playlist as the old field, and it decides whether
				// the service is given the new object afterwards.
				boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// A reloaded list always starts with repeat off, while the shuffle order comes
				// from the stored preference through getPlaybackOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				// The playlist object travels through the manager's static holder, not through the
				// broadcast intent, so a null here means there is nothing to apply.
				Playlist newPlaylist = Radio69557_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Order matters: the service's current index is moved into the new list first,
					// then the rows are rebound (which may also start autoplay), then the list is
					// saved back through savePlaylist.
					syncServicePlaylist(playlist);

					updateAdapter();

					savePlaylist();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					
					// refreshPlaybackUi sets the buttons and time but does not restart the
					// blinking time text, so a paused playback restarts it here.
					if (audioService != null && isPlaylistActive()) {
						// If we were paused, restore the blinking 'Paused' state.
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist could not be loaded, so expand it again.
				expandPlaylist();
			} else if ("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same handover as for a loaded playlist, but without savePlaylist, because
				// expandPlaylist already asks the manager to save after expanding. The refresh
				// spinner is stopped whether or not a playlist arrived.
				boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

				Playlist newPlaylist = Radio69557_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();

					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();

			} else if ("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// The playlist has been saved.
			} else if ("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; PlaylistStatus.valueOf throws if the text
				// names no constant.
				String error = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Only a failed expansion affects this screen: it ends the refresh
							// spinner that expandPlaylist started.
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister all three
	 * receivers, so the broadcasts they handle must be sent locally within the app.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
	 * copy, so the service and the screen then share one object.
	 */
	private Playlist playlist;
	private AsyncLoadTask metadataFetcher;

	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private CacheSyncTask cacheTask;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Hold the menu group (1 to 3) and the track index between a permission request and its
	 * result; -1 in either means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private AudioService audioService;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The ringtone, notification and alarm flags gate both the menu entries and their handling in
	 * onContextItemSelected; share is the only one enabled at start.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands the current playlist to the service and sends the play action with the
		// playlist's current index, or 0 when there is no playlist. The service is only reached
		// when it is already bound.
		if (id == R.id.play) {

			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					Radio69557.this,
					audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;

				playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
				playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				// Analytics
				String eventName = getEventName();
				String eventLabel = getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio69557");
			}

		} else if (id == R.id.pause) {

			// Pause and stop go to the bound service through its own action strings; without a
			// binding the taps do nothing.
			if (audioService != null) {
				Intent pauseIntent = new Intent(
					audioService.getPauseAction(), null,
					Radio69557.this,
					audioService.getClass());

				startService(pauseIntent);
			}

		} else if (id == R.id.stop) {

			if (audioService != null) {
				Intent pauseIntent = new Intent(
					audioService.getStopAction(), null,
					Radio69557.this,
					audioService.getClass());

				startService(pauseIntent);
			}

		} else if (id == R.id.prev) {

			// When the service plays this playlist it moves the track itself. Otherwise the local
			// current index steps back and the rows are redrawn to show the new selection, and
			// with no playlist at all a toast is shown.
			if (isPlaylistActive()) {
				Intent prevIntent = new Intent(
					audioService.getPrevAction(),
					null,
					Radio69557.this,
					audioService.getClass());

				startService(prevIntent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio69557.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {

			// Same split as for previous; a local advance uses MANUAL mode, so the playlist's own
			// rules for a user skip apply.
			if (isPlaylistActive()) {
				Intent nextIntent = new Intent(
					audioService.getNextAction(),
					null,
					Radio69557.this,
					audioService.getClass());

				startService(nextIntent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio69557.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {

			// Swap the shuffle mode.
			Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
			// Any order other than SEQUENTIAL counts as shuffled, so one tap toggles between the
			// two and shows a toast naming the new state.
			if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {

			// Repeat cycle: OFF -> ONE_TRACK -> ALL_TRACKS -> OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
				? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A missing playlist or repeat mode counts as OFF, so the first tap always selects
			// ONE_TRACK. Each step stores the new mode through setRepeatMode and shows a toast.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the item is left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Track info stores the item in pendingItem and opens progress dialog 3. onPrepareDialog
		// then starts the lookup that fills dialog 2.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		// Set only by the cases that start playback, so that a single analytics event is sent
		// after the switch.
		boolean sendPlayEvent = false;
		switch (groupId) {
			case 1:
				// On Android 6.0 and later, writing a system sound first needs the write-settings
				// permission. Without it the user is sent to the settings screen, and
				// onActivityResult resumes the request.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSaveTrack(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestSaveTrack(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestSaveTrack(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					// The share text comes from buildListeningText for the chosen row. Empty text
					// falls back to listening_to formatted with what ColorResolver.resolve returns
					// for the accent color. A missing playlist or item shows a toast and starts no
					// activity.
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String shareText = buildListeningText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									ColorResolver.resolve(this, this.accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Radio69557.this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Radio69557.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download the track and play it when done.
				if (playlist != null) {
					// Download-then-play: only downloadable items that are not live streams
					// qualify. A PLAY intent for AudioService carries the track index, player
					// type, playlist id, the manager's action prefix, the title when present, and
					// a PendingIntent that reloads the saved playlist file.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
							Radio69557_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
						}
						Intent loadIntent = Radio69557_PlaylistManager.newLoadIntent(this,
							"Radio69557_playlist.json");
						playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						// Each PendingIntent gets a fresh request code from IdGenerator.
						// PendingIntents that match on request code and intent (extras are not
						// compared) are shared, so a fixed code would let a second download reuse
						// the first one's autoplay intent.
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// is sent as a DOWNLOAD intent to AudioCacheService with the source
							// URI, the autoplay flag and the autoplay intent.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(downloadIntent);
							}
							sendPlayEvent = true;
						} else {
							Toast.makeText(Radio69557.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download the track without playing it.
				if (playlist != null) {
					// Download only: same eligibility as above, with AUTOPLAY false and no
					// playback intent; the bound service's download method is used when available.
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both group 14 and group 15 start the row's track through playTrack and count as a
			// play event.
			case 14:
			case 15:
				playTrack(itemId);
				sendPlayEvent = true;
				break;
			case 16:
				// Pause and stop apply only when the service holds this playlist and the row is
				// its current track, so using the menu on another row does nothing.
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets a track's saved progress to 0. When the row is the track playing in this
				// playlist, playback is stopped first. The rows are redrawn only when something
				// changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deleting a cached file uses the bound service when there is one, otherwise a
				// DELETE intent carrying the URI.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// eventName and eventLabel are computed but the event itself is sent with fixed strings.
		if (sendPlayEvent) {
			// Analytics
			String eventName = getEventName();
			String eventLabel = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio69557");
		}
		return true;
	}

	/**
	 * Updates the local playlist and, separately, the service's playlist object, since the two can
	 * be different objects when the service plays another list.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = playbackOrder;
		}
		Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = playbackOrder;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored and parsed back by getPlaybackOrder; commit writes
				// synchronously before the toast is shown.
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		// Menu choices pass null, so only the shuffle indicator button shows a toast.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Brings each cache entry of the playlist into line with the files on disk and with the
	 * player. It runs off the main thread and returns true when any entry changed, so that
	 * onPostExecute redraws the rows once. The activity field must be set before execute, as
	 * cacheConnection does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio69557 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result = false;

			// Synchronize the playlist items with their state in the audio cache.
			if (this.activity.playlist != null && this.activity.cacheService != null) {

				// When isCacheEnabled is false, every entry marked downloaded is cleared below,
				// whether or not its file exists. isAutoDownloadEnabled lets queued entries start
				// downloading.
				boolean autoRemove = CacheSettings.isCacheEnabled();
				boolean download = CacheSettings.isAutoDownloadEnabled();
				boolean updateNow = false;

				final AudioService playerService = this.activity.audioService;
				if (playerService != null) {
					// Get the current item in the playlist.
					boolean isThisPlaylist = this.activity.playlist.isSamePlaylist(
						playerService.getPlaylist());
					// For a different playlist the comparison item is AudioItem.empty(), so no
					// real row is taken as the current track.
					AudioItem currentItem = isThisPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
					
					int size = this.activity.playlist.size();
					// The loop checks isCancelled on each item, so onStop's cancel(true) ends it
					// between items.
					for (int id = 0; id < size && !isCancelled(); id++) {
						AudioItem item = this.activity.playlist.getItem(id);
						if (item == null) {
							continue;
						}
						
						String fromUri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (this.activity.cacheService.containsItem(fromUri)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

							// A downloaded entry is demoted when caching is off, its file name is
							// empty, or its file is missing. For example, a file deleted outside
							// the app leaves downloaded true until this pass calls setDownloaded
							// false.
							if (cacheItem.downloaded) {
								if (!autoRemove || this.activity.cacheService == null ||
									cacheItem.fileName == null || cacheItem.fileName.length() == 0 ||
									!(new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {

									this.activity.cacheService.setDownloaded(fromUri, false);
									updateNow = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An entry in DOWNLOADED state whose downloaded flag is false gets
								// the flag back when its file is present; otherwise it falls back
								// to NONE.
								if (autoRemove && this.activity.cacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
									(new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
									this.activity.cacheService.setDownloaded(fromUri, true);
								} else {
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								updateNow = true;
							}
							
							CacheItem.CacheState state = cacheItem.state;

							// - If the file is currently queued, start the download.
							if (download && state == CacheItem.CacheState.QUEUED) {
								// Queued entries start downloading only when auto-download is on
								// and the item is a downloadable non-stream.
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									this.activity.cacheService.download(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// Make sure the playing/streaming state
								// is replaced if the item is no longer playing.
								if (!isThisPlaylist || !isCurrentItem) {
									// A PLAYING or STREAMING state left over from an earlier track
									// is replaced by STOPPED once that item is no longer the
									// current one in this playlist.
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									updateNow = true;
								}
							}
						}

						// Update the state of the current item from the player.
						if (isThisPlaylist && isCurrentItem) {
							// The current item's state comes from the player: STREAMING or PLAYING
							// while playing, depending on isStreaming, and PAUSED when paused. Any
							// other player state leaves the entry unchanged.
							CacheItem.CacheState newState = null;
							if (playerService.isPlaying()) {
								if (playerService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								} else {
									newState = CacheItem.CacheState.PLAYING;
								}
							} else if (playerService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							}
							
							if (newState != null) {
								this.activity.cacheService.setStatus(fromUri, newState);
								updateNow = true;
							}
						}
					}
				} else {
					// Without a bound player, only the file checks run; playing and queued states
					// are left as they are.
					int size = this.activity.playlist.size();
					for (int id = 0; id < size && !isCancelled(); id++) {
						AudioItem item = this.activity.playlist.getItem(id);
						if (item == null) {
							continue;
						}
						
						String fromUri = item.uri;

						if (this.activity.cacheService.containsItem(fromUri)) {
							CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

							if (cacheItem.downloaded) {
								if (autoRemove && this.activity.cacheService != null && cacheItem.fileName
										!= null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)))
										.exists()) {
									// An intact downloaded file is skipped without setting
									// updateNow, so an unchanged list causes no redraw.
									continue;
								} else {
									this.activity.cacheService.setDownloaded(fromUri, false);
								}
								updateNow = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (autoRemove && this.activity.cacheService != null && cacheItem.fileName
										!= null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName)))
										.exists()) {
									this.activity.cacheService.setDownloaded(fromUri, true);
								} else {
									this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								updateNow = true;
							}
						}

					}
				}

				// true only when at least one entry was changed.
				result = updateNow;

			} else if (this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}

			return result;

		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task, or one that changed nothing, leaves the list alone; otherwise
			// every row is rebound so its cache indicator is current.
			if (!isCancelled() && result) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * The playlist is placed in the manager's static holder before the service is started, and the
	 * SAVE intent names only the JSON file it goes to.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent(
			"com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.SAVE",
			null,
			Radio69557.this,
			Radio69557_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69557_playlist.json");

		Radio69557_PlaylistManager.setLoadedPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Receives playback broadcasts from the audio service and updates the
	 * playback controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a different playlist are dropped, so this screen's controls follow
			// only its own playlist.
			if (!isPlaylistActive()) {
				// If we are not the current playlist being played then
				// nothing else matters.
				return;
			}

			if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {

				// The STATE extra must name a PlaybackState constant for valueOf to parse it.
				String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
				int sender = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

				// The early return above already established that this playlist is active, so the
				// per-state checks below all pass.
				boolean isPlaylistActive = true;

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the service's now-playing text and the pause button, stops
					// the blinking and resets progress to zero before the first position update
					// arrives.
					case Preparing:
						if (Radio69557.this.audioService != null) {
							String nowPlayingText = Radio69557.this.audioService.getNowPlayingText();
							setTrackTitle(nowPlayingText);
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						if (isPlaylistActive) {
							refreshPlaybackUi();
							updatePlayPauseButtons(true);

							if (titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// onStop nulls seekBar, so it is looked up again here before being reset to
					// zero.
					case Stopped:
						if (isPlaylistActive) {

							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayPauseButtons(false);

							if (titleBlinker != null && currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// The title is cleared unless it already shows the no-track text, so a
							// stopped player shows a blank title.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}

						}
						break;
					// Paused shows the play button and starts the time text blinking through
					// titleBlinker.
					case Paused:
						if (isPlaylistActive) {
							updatePlayPauseButtons(false);

							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
						break;
					default:
						break;
				}

				// Every state change redraws the rows, so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0; it moves the seek bar when one exists, and
					// is always formatted into the time text.
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormat.format(seekPos));
					return;
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPos));
					return;
				}
			} else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string. While the service is
				// stopped, any other text is replaced by an empty title, unless the title already
				// shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
				// A service error message, when present, replaces the track title.
				String message = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;

	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The lookup is over, so the running-task and pending-item markers are cleared before the
		// result is shown.
		trackInfoTask = null;
		pendingItem = null;
		
		if (this.handler != null) {
			// The dialog work is posted to the handler, which was created with the activity, so a
			// callback arriving on another thread still touches views from the main looper.
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					// Closes the progress dialog 3 before dialog 2 is shown.
					removeDialog(3);

					// Stream info counts only when it is not the empty instance, compared by
					// reference. The title is then the item title, two line breaks and the song
					// title, e.g. "Station", a blank line, then "Song"; without a song title it is
					// just the item title.
					if (info != null && info != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");

						trackInfoTitle = (info.getSongTitle().length() > 0
							? item.title + separator + separator + info.getSongTitle()
							: item.title);

						// A non-zero status reads as online. The following lines list current and
						// unique listeners, peak and maximum listeners and the bitrate, each on
						// its own line.
						String statusString = (info.status != 0 ?
							Radio69557.this.getString(R.string.metadata_status_online) :
							Radio69557.this.getString(R.string.metadata_status_offline));

						trackInfoShoutcast = statusString + separator
							+ Radio69557.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
							+ Radio69557.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
							+ Radio69557.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator
							+ Radio69557.this.getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are always cleared here, so those sections stay
					// hidden in the dialog; only title, stream info and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					// The flag is set before showDialog(2), because onPrepareDialog fills the
					// views only while it is true.
					showingTrackInfo = true;
					showDialog(2);

					isNewFailedUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Saved and restored with the instance state, and read by isNewFailedUrl from whichever thread
	 * posts a lookup result, hence volatile.
	 */
	volatile String lastFailedUrl;

	/**
	 * The item whose info is being fetched; it is saved in onSaveInstanceState so a rotation
	 * during the lookup can restart it.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;

	/**
	 * True only for a non-null URL that differs from the last failed one. With lastFailedUrl "x",
	 * "x" gives false and "y" gives true; null always gives false.
	 */
	private boolean isNewFailedUrl(String url) {
		if (url != null && !url.equals(lastFailedUrl)) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps track of whether the track info dialog was visible (during rotations etc).
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Scroll offset of the track info dialog; it is captured in onSaveInstanceState and reapplied
	 * when the description is shown.
	 */
	int trackInfoScrollY;

	/** Blinks the current time text while playback is paused. */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// titleBlinkOn holds the visibility for the next run, so the text alternates with
				// each call.
				currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	private boolean titleBlinkOn = false;

	private int toolbarColor;
	private int toolbarTextColor = -536870913;
	/**
	 * The secondary color starts equal to the text color and is recomputed from the toolbar theme
	 * in applyToolbarTheme.
	 */
	private int toolbarSecondaryColor = toolbarTextColor;

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; the music controls background then keeps its current color,
		// while the text color is still applied.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout music = (LinearLayout) findViewById(R.id.music_controls);
			if (music != null) {
				music.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int textColor) {
		// -1 asks for the primary color of the toolbar theme attribute. When no theme is set,
		// toolbarTextColor keeps its earlier value.
		if (textColor == -1) {
			// Only apply text colors if a theme is set and we could get
			// the appropriate text color.
			int theme = ThemeUtils.getThemeResId(Radio69557.this, R.attr.toolbar_theme);
			// A theme resource id of 0 means the attribute is not set, so no themed context is
			// built.
			if (theme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio69557.this, theme));
				this.toolbarTextColor = textColor;
			}
		} else {
			this.toolbarTextColor = textColor;
		}

		this.toolbarSecondaryColor = this.toolbarTextColor;
		int theme2 = ThemeUtils.getThemeResId(Radio69557.this, R.attr.toolbar_theme);
		if (theme2 != 0) {
			this.toolbarSecondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(Radio69557.this, theme2), this.toolbarTextColor);
		}

		// One color tints the play, pause and stop icons (SRC_IN keeps each icon's shape) and
		// colors the title and time text.
		final int iconColor = this.toolbarTextColor;

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(iconColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(iconColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Toast toast = null;

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created lazily and reused, so rapid shuffle or repeat taps replace its
			// text instead of queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(Radio69557.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** Shows a yes-no dialog to the user with the specified message
	 * and click listeners.
	 */
	private void showConfirmDialog(
		String message,
		DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(Radio69557.this)
			.setMessage(message);
		// The same listener is attached to both buttons; it tells them apart by the which
		// argument, while the cancel listener covers back and outside taps.
		alert.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(cancelListener).create().show();
	}

	/** True if the audio service in this activity is bound to us. */
	private boolean serviceBound = false;
	
	/** True if we have requested the audio service in this activity to be bound to us. */
	private boolean serviceBindRequested = false;

	/** The connection object used to bind to the audio service. The connection
	 * is managed by us with respect to binding and unbinding.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service object, which is what lets this activity
			// call AudioService methods directly.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			
			serviceBound = true;

			// Update the playback controls.
			refreshPlaybackUi();

			{
				// refreshPlaybackUi does not restart the blinking, so a service that is already
				// paused on this playlist gets the paused display back here.
				if (audioService != null &&
					isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						// If we were paused, restore the blinking 'Paused' state.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
				
				if (playlist != null && audioService != null) {
					// If the service already holds this playlist then use its copy,
					// otherwise give our playlist to the service.
					Playlist newPlaylist = audioService.getPlaylist();
					// A service with a non-empty playlist keeps it. If it is the same playlist,
					// this screen adopts the service's object and rebinds the adapter to it, so
					// index and state are shared. A different list is left playing. An empty or
					// missing service list receives this playlist.
					if (newPlaylist != null && newPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(newPlaylist)) {
							playlist = newPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newPlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					}

					// Start the requested track.
					boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					// A track may start only if the service is stopped, or paused on another
					// playlist. For example, paused on this list gives false, while paused on
					// another list gives true. A requested autoplay index is consumed whether or
					// not it starts; otherwise the first track is tried once for a fresh launch.
					if (autoPlayTrack >= 0) {
						if (canStart) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canStart) {
							playTrack(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset; audioService keeps its last reference until onDestroy clears
			// it.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The shared cache file is selected first and this screen's own cache file is merged
			// into it. Only then does the sync task run, so it sees the merged entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio69557_cache.dat");
			// With the cache at hand, the rows' cache states are brought up to date.
			cacheTask = new CacheSyncTask();
			// The task reads the activity's fields through this reference; it is set before
			// execute, because doInBackground reads it at once.
			cacheTask.activity = Radio69557.this;
			cacheTask.execute();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService keeps its reference; callers check cacheService, not cacheBound, before
			// calling it.
			cacheBound = false;
			metadataFetcher = null;
		}
	};

	/**
	 * true only for a launch with no saved state that did not come from a notification. Set in
	 * onCreate, and cleared by whichever of onServiceConnected or updateAdapter first runs with
	 * both playlist and service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means no request.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	
	/**
	 * Created while the activity is built on the main thread; track info results are posted
	 * through it.
	 */
	private final Handler handler = new Handler();

	
	protected RecyclerView recyclerView;
	private MenuItem refreshItem;
	/**
	 * Remembers that the spinner was asked for before the menu existed; onCreateOptionsMenu starts
	 * it once the refresh item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept at all; it is saved across rotations with the
	 * pending flag.
	 */
	private boolean refreshNeeded;

	private boolean playlistExpandable;

	protected LinearLayoutManager layoutManager;

	/** Returns true if the selected playlist is playing now. */
	private boolean isPlaylistActive() {
		// Compares playlist identity through isSamePlaylist, not object identity, so a reloaded
		// copy of the same list still counts as active.
		if (audioService != null &&
			playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so a later
		// updateAdapter can restore the list position.
		saveListState();
		this.configChanging = false;
	}


	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	private boolean canWriteSettings() {
		boolean result = true;
		// Before Android 6.0 there is no runtime check for this permission, so the method returns
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/** Returns true unless the device is known to have no phone. */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
		// is treated as having one.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean hasExternalStorage() {
		// Only the MEDIA_MOUNTED state counts; read-only media gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void requestWriteSettingsPermission(
		final int type, final int position) {
		
		// The request is kept in fields, because it has to survive the trip to the system settings
		// screen and back into onActivityResult.
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							final String packageName = "com.mivorio.dev335074.app379109";
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:" + packageName));
							// Request code 50 is the one onActivityResult checks before retrying
							// the save.
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining, or dismissing the dialog in any other way, drops the
							// pending request.
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void requestSaveTrack(final int type, final int position) {
		this.pendingRingtoneType = type;
		this.pendingTrackIndex = position;
		
		// Storage access is checked next. A rationale dialog comes first when the system asks for
		// one; otherwise the permission is requested at once.
		if (ContextCompat.checkSelfPermission(Radio69557.this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio69557.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which){
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the pending menu group (1 to 3), so
									// onRequestPermissionsResult knows which sound type to set.
									ActivityCompat.requestPermissions(Radio69557.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRingtoneType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// Here too the menu group is the request code, so every permission request from
				// this screen uses 1, 2 or 3.
				ActivityCompat.requestPermissions(Radio69557.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}
		} else {
			
			// We have permission, so attempt to save the file.
			switch (type) {
				// Menu groups map to sound types: 1 to 1, 2 to 2, and 3 (alarm) to 4. The pending
				// fields are cleared after the request is handed on.
				case 1:
					startSetRingtone(position, 1);
				break;
				case 2:
					startSetRingtone(position, 2);
				break;
				case 3:
					startSetRingtone(position, 4);
				break;
			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/** Asks the ringtone service to set the given track as the given sound type. */
	private void startSetRingtone(int position, int type) {
		// Checks run in order: external storage, a playlist, a valid item, not a live stream, and
		// a phone for ringtones; each failure shows its own toast and sends nothing.
		if (!hasExternalStorage()) {
			Toast.makeText(Radio69557.this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(Radio69557.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(Radio69557.this, R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(Radio69557.this,
				getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}
		// Only the ringtone type needs a phone; notification and alarm sounds are still allowed
		// without one.
		if (!hasTelephony() && type == 1) {
			Toast.makeText(Radio69557.this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}

		// SetRingtoneService receives the item itself, the playlist's folder and the sound type in
		// one explicit intent.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// After returning from the write-settings screen, the save is retried only if the
			// permission is now granted and both pending fields are set; otherwise the request is
			// dropped.
			case 50:
				if (canWriteSettings()) {
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
						requestSaveTrack(pendingRingtoneType, pendingTrackIndex);
					}
				} else {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode, String[] permissions, int[] grantResults) {
		
		switch (requestCode) {
			// Request codes 1, 2 and 3 are the menu groups and map to sound types 1, 2 and 4. For
			// example, an alarm grant arrives as code 3 and calls startSetRingtone with type 4. A
			// denial sets nothing.
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					startSetRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including ones handed to the base class.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	private int lastRotation = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before onStart, which registers the receivers with this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio69557_activity_title);

		// The music controls stub is inflated with the radio layout. An inflated id of -1 keeps
		// the id from that layout, and the stub is hidden if inflation yields no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if not already cached, and each one that exists is wired
		// to onClick.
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

		// The RecyclerView must exist in the layout; the later adapter and scroll calls all go
		// through it.
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// The accent color is resolved only once, while it still holds the -1 marker.
		if (this.accentColor == -1) {
			this.accentColor = ColorResolver.resolve(this);
		}

		boolean trackInfoPending = false;
		// Restores the track info dialog state, the title text and the refresh flags saved by
		// onSaveInstanceState. A pending lookup item also counts as a dialog that is about to
		// show.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = this.showingTrackInfo;
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Check the intent.
		final Intent intent = getIntent();
		if (intent != null) {
			// A missing extra gives -1, meaning no particular track was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		boolean isNotification = false;
		if (intent != null) {
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from a notification tries to start playback
		// automatically.
		autoPlayOnStart = (savedInstanceState == null && !isNotification);

		// If the manager is not already loading, an expandable playlist is loaded from its saved
		// file, accepting a copy up to one day old (24*60*60*1000 = 86,400,000 ms). An age of 0 is
		// passed while track info is showing or pending.
		if (!Radio69557_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio69557_track_types, R.array.Radio69557_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// Do not use a cached playlist while track info is being shown
				// or fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24*60*60*1000L : 0);
			} else {
				// A playlist that cannot be expanded is built directly from the resource arrays,
				// with the same key, modes and id that expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio69557/radio_playlist_17";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Radio69557_track_files,
					R.array.Radio69557_track_titles,
					R.array.Radio69557_track_descriptions,
					R.array.Radio69557_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaybackOrder();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				updateAdapter();
			}
		} else {
			// While the manager is busy, only a fresh start recomputes the flags, because the
			// saved state already holds them. A running expansion shows the spinner.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio69557_track_types, R.array.Radio69557_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Radio69557_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 makes the toolbar text color come from the theme until onToolbarSwatchReady supplies
		// one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			// Dialog 2 shows track info; its views are filled in onPrepareDialog. Dialog 3 is the
			// progress dialog shown while the info is fetched.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Radio69557.this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Closing with OK or by cancelling clears the flag, so the dialog is
							// not reopened after a rotation.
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
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and forgets the item, so
						// a later result or restore does not show the info.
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
				dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		boolean isActive = false;
		// The pause button shows only when playback is on and this playlist is the service's;
		// every other case shows play.
		if (isPlaying && isPlaylistActive()) {
			isActive = true;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
		
	}


	@Override
	public void onDestroy() {
		// The lookup is cancelled, so its callback does not try to show dialogs for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// When visible, share is always placed in the toolbar with its icon; otherwise the item is
		// removed from the menu.
		if (this.shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. Keeping a reference lets a
		// spinner that was asked for earlier start now.
		if (this.refreshNeeded) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshPending) {
				startRefreshSpinner();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Sets the repeat mode and persists the newly selected value. */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Applied to the service, the local playlist and the stored preference. A reloaded
		// playlist still starts with repeat off, because the manager receiver resets it.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		int itemId = item.getItemId();
		// The shuffle choices leave result false, so the item is still passed to the base class
		// after the order changes.
		if (itemId == R.id.shuffle_mode_on) {

			setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);

		} else if (itemId == R.id.shuffle_mode_off) {

			setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);

		} else if (itemId == R.id.repeat_mode_all) {

			// The repeat choices apply only with a playlist and are then reported as handled.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}

		} else if (itemId == R.id.repeat_mode_single) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}

		} else if (itemId == R.id.repeat_mode_off) {

			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}

		} else if (itemId == R.id.stop) {

			// Stop is sent only with a bound service but is reported as handled either way.
			if (audioService != null) {
				Intent stopIntent = new Intent(
					audioService.getStopAction(), null,
					Radio69557.this,
					audioService.getClass());

				startService(stopIntent);
			}
			result = true;

		} else if (itemId == R.id.goto_current_track) {

			// This screen only shows a toast for this item.
			Toast.makeText(Radio69557.this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();

			result = true;

		} else if (itemId == R.id.refresh) {

			// Save the current list state before the list gets updated.
			saveListState();

			// The scroll position is saved first; expandPlaylist then restarts the expansion and
			// shows the spinner.
			expandPlaylist();

			// Analytics
			String eventName = getEventName();
			String eventLabel = getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio69557");

			result = true;
		} else if (itemId == R.id.share) {

			String shareText = "";

			// If songs are playing right now then attempt
			// to get their details to share to other apps.
			if (audioService != null && audioService.hasTrack()) {
				// With a service track, the text is "listening to" plus the now-playing text,
				// followed by the stream URI for a remote item. For example, "listening to Song"
				// followed by the stream's URL. A no-track text is not used.
				String musicText = audioService.getNowPlayingText();
				if (musicText != null &&
					musicText.length() > 0 &&
					!musicText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, musicText);
				}
				AudioItem streamItem = audioService.getCurrentItem();
				if (streamItem != null && streamItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + streamItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// With no service track, the local current item is described by
				// buildListeningText, which includes artist, album and year when present.
				shareText = buildListeningText(playlist.getCurrentItem());
			}

			// Nothing found falls back to listening_to formatted with what ColorResolver.resolve
			// returns for the accent color, so the share text is never empty.
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
					ColorResolver.resolve(this,
						this.accentColor));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			result = true;

		}

		return result || super.onOptionsItemSelected(item);
	}

	/** Builds the "listening to" text for the given track. */
	private String buildListeningText(AudioItem item) {
		// Artist, album and year go in brackets after the title, joined by commas. For example,
		// "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; a remote item adds a
		// space and its URI. Without a title only the URI is used, and the result is always
		// wrapped in listening_to.
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled only while showingTrackInfo is set and the view exists. Each optional
		// section (artist, album, year, stream info, description) shows its heading, divider and
		// text only when its text is non-empty.
		if (id == 2) {
			if (showingTrackInfo && this.trackInfoView != null) {
				TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					// An empty or missing title shows the no-title string instead.
					text.setText((this.trackInfoTitle != null &&
						this.trackInfoTitle.length() > 0) ?
						this.trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null &&
					this.trackInfoArtist.length() > 0) {
					
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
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
				
				View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null &&
					this.trackInfoAlbum.length() > 0) {
					
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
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
				
				View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null &&
					this.trackInfoYear.length() > 0) {
					
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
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
				
				text = null;
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null &&
					this.trackInfoShoutcast.length() > 0) {
					
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				
				text = null;
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descripionLine = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null &&
					this.trackInfoDescription.length() > 0) {

					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descripionLine != null) {
						descripionLine.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						
						// The saved scroll offset is applied in a posted runnable, because
						// scrolling before layout has no effect.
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
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descripionLine != null) {
						descripionLine.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingItem. Its result is shown through
			// showTrackInfo, which replaces the progress dialog with dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// It's a stream so get the shoutcast info.
					if (isNewFailedUrl(item.uri)) {
						// Streams get their details from StreamInfoTask unless this URL is the one
						// that last failed; such a URL shows the empty info at once without
						// another request.
						this.pendingItem = item;
						// A failed lookup records the stream's URL.
						StreamInfoTask task = new StreamInfoTask(new Radio69557$15(this, item));

						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					this.pendingItem = item;
					// Other items share one callback. Assets are read through an
					// AssetFileDescriptor, with the playlist folder prefixed: folder "radio" and
					// URI "a.mp3" open "radio/a.mp3".
					TrackInfoCallback trackInfoCallback = new Radio69557$16(this, item);
					if (item.isAsset()) {
						// Asset file
						AssetInfoTask task = new AssetInfoTask(trackInfoCallback);
						trackInfoTask = task;
						
						try {
							String filename = item.uri;
							String prefix = this.playlist.folder;
							if (prefix != null && !"".equals(prefix)) {
								filename = prefix + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException ioe) {
							ioe.printStackTrace();
							
							// When the asset cannot be opened, the lookup state is cleared before
							// a Radio69557$17 runnable is posted.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Radio69557$17(this, item));
							}
						}
					} else {
						// Remote or local id3 info.
						RemoteInfoTask task = new RemoteInfoTask(trackInfoCallback);

						// Any other item has its URI handed to RemoteInfoTask.
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With nothing pending, for example after a restore without a request, the
				// progress dialog is removed with a toast.
				if (handler != null) {
					// With no pending item, a Radio69557$18 runnable is posted instead of starting
					// a lookup.
					handler.post(new Radio69557$18(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to an expandable playlist re-reads the manager's last status: EXPANDED
		// triggers another expansion and SAVED reloads the file with the one-day age limit.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio69557_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);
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
		// Marks the config change; onPause later clears the flag.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The keys match the ones onCreate reads back, including the pending lookup item, which
		// lets a rotation during a lookup restart it.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The dialog's live scroll offset is captured here, so the restored dialog reopens
				// at the same place.
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
				
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		outState.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reloaded on every start, so a preference changed on another screen takes effect when
		// this one returns.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested stops a second bind while the first connection is still pending;
		// onStop clears both flags.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null,
				Radio69557.this, AudioService.class);
			// The bind intent uses the START action and carries player type 3.
			startIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache is started, so that it outlives the screen while it downloads, and bound.
		if (!cacheBound) {
			// The cache service is both started and bound; cacheBound records bindService's
			// result, so a failed bind is retried on the next start.
			Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// Register to hear about events from the audio service.
			IntentFilter ids = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
			// Each receiver is registered once per start, guarded by its null field, and
			// unregistered and nulled in onStop.
			ids.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ids.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
			ids.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
			ids.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
			ids.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();

			broadcastManager.registerReceiver(
				this.audioServiceReceiver, ids);
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter ids = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
			ids.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
			ids.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();

			broadcastManager.registerReceiver(
				this.ringtoneReceiver, ids);
		}

		if (this.playlistReceiver == null) {
			IntentFilter ids = new IntentFilter("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ids.addAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ids.addAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ids.addAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ids.addAction("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.broadcast.ERROR");
			ids.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();

			broadcastManager.registerReceiver(
				this.playlistReceiver, ids);
		}

		// Brings the buttons and time up to date with a service that may already be bound.
		refreshPlaybackUi();
	}

	/** Gets the current time and updates the time display. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Reschedules itself every 1000 ms while the service is playing, on the seek bar if
			// there is one, else on the time view. A position of -1 shows "0:00".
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
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}

		}
	};

	@Override
	public void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio69557_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop the background synchronization task.
		if (this.cacheTask != null) {
			// The cache sync task is cancelled, and onPostExecute then skips the redraw.
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// Unbinding when bound or a bind is pending. Both flags are reset so that the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			// Unbinding also covers a bind that was requested but not yet connected.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
				this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(
				this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			broadcastManager.unregisterReceiver(
				this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are nulled so that the setters look them up again after the next start.
		this.trackTitleView = null;
		this.seekBar = null;
			
		stopRefreshSpinner();
	}

	private Playlist.ShuffleMode getPlaybackOrder() {
		Playlist.ShuffleMode playbackOrder = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored enum name is parsed with valueOf, which throws for a name that no
			// constant has. Without a stored value, the playlist's mode is used, then the
			// service's, then SEQUENTIAL.
			String savedMode = prefs.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				playbackOrder = Playlist.ShuffleMode.valueOf(savedMode);
			}
		}
		if (playbackOrder == null) {
			if (playlist != null) {
				playbackOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playbackOrder = audioService.getShuffleMode();
			} else {
				playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private SharedPreferences getPrefs() {
		// This named file holds PLAYLIST_MODE and REPEAT_MODE, while the list position uses the
		// activity's own getPreferences file.
		return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing position scrolls to the top (index 0).
			int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// The first fully visible row is stored; -1, when no row is fully visible, is saved as
			// 0.
			int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs =  getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// With a playlist, its playback state name and current index are saved
						// with the position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the title, so it can be saved across rotations and compared against
		// the no-track text.
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/** Updates the time display. */
	private void setTimeText(String text) {
		// The view is looked up once and cached until onStop clears the other views.
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void startRefreshSpinner() {
		// Without the menu item yet, only the pending flag is set; onCreateOptionsMenu starts the
		// spinner once the item exists.
		if (this.refreshItem != null) {
			this.refreshPending = false;

			MenuItemCompat.expandActionView(this.refreshItem);
		} else {
			this.refreshPending = true;
		}
	}

	private void stopRefreshSpinner() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		// The pending flag is cleared even when there is no menu item, so a later menu build shows
		// no spinner.
		this.refreshPending = false;
	}

	private void refreshPlaybackUi() {
		// Runs only when the service plays this playlist, so another screen's playback leaves
		// these controls alone.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {

				// The title is set only while the view is uncached; playTrack nulls it so the next
				// refresh writes the new track's text.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormat.format(pos));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing first keeps a single progress chain, so repeated refreshes do
						// not speed up the time updates.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}

			} else {
				setTimeText("0:00");

			}

			updatePlayPauseButtons(audioService.isPlaying());

		}
	}
	
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			// The index is set on the playlist, but the item is fetched from the adapter. A row
			// the adapter cannot supply stops here after the index has already changed.
			this.playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				this.audioService.setAutoStart(false);

				Intent playIntent = new Intent(
					this.audioService.getPlayAction(), null,
					Radio69557.this,
					this.audioService.getClass());
					
				// The play intent carries only the track index; the playlist goes to the service
				// directly beforehand.
				playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);

				startService(playIntent);

				// Nulling the title view makes refreshPlaybackUi write the new now-playing text.
				trackTitleView = null;
				if (!serviceBound) {
					// Connect to the service once it is started.
					serviceBindRequested = true;
					// Without a connection, the same play intent is used to bind, and
					// onServiceConnected then refreshes the controls.
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/** For the extracted track-info callbacks: the lookup is over. */
	void clearTrackInfoDialog() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** For the extracted track-info callbacks: the dialog starts at its top. */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/** For the extracted track-info callbacks: nothing is left to update before the dialog shows. */
	void updateTrackInfoViews() {
	}

	// The text currently shown as the track title.
	String statusText;

	private void expandPlaylist() {
		// Asks the manager to rebuild the playlist from the four resource arrays and save it to
		// the JSON file. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast.
		Intent expand = new Intent("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio69557_PlaylistManager.class);

		// The expander sets the same key, modes and id as onCreate but no resource arrays. Its
		// result is placed in the manager's holder before the service starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio69557/radio_playlist_17";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio69557_PlaylistManager.setLoadedPlaylist(expander.build());

		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69557_track_files);
		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69557_track_titles);
		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69557_track_descriptions);
		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69557_track_types);
		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69557_playlist.json");
		expand.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);

		// The spinner runs until PlaylistManagerReceiver sees the expansion finish or fail.
		startRefreshSpinner();
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// maxAgeMilliseconds sets the oldest saved copy the load will accept, e.g. one day from
		// onCreate and onRestart, and 0 while track info is showing. The answer comes back as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent load = new Intent("com.mivorio.dev335074.app379109.Radio69557.PlaylistManager.action.LOAD",
			null, this, Radio69557_PlaylistManager.class);
		load.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69557_playlist.json");
		load.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(load);
	}

	private void updateAdapter() {

		// The first call creates the adapter with this activity as its three listeners and the
		// radio row layout; later calls only swap the playlist.
		if (this.recyclerView == null) {
			return;
		}

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio69557));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// The saved list position is reapplied each time the rows are rebound.
		restoreListScroll();

		// Handle auto-play of the requested or first track.
		if (this.playlist != null && this.audioService != null) {
			// Autoplay uses the same rule as onServiceConnected: start only if the service is
			// stopped, or paused on another list. A requested index is cleared whether or not it
			// plays.
			if (this.autoPlayTrack >= 0) {
				boolean isSameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameList)) {

					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay, the method returns early and leaves the flag
				// untouched.
				if (!autoPlayOnStart) {
					return;
				}

				boolean isSameList = (playlist.isSamePlaylist(audioService.getPlaylist()));
				if (audioService.isStopped() ||
					(audioService.isPaused() && !isSameList)) {

					playTrack(0);
				}
			}
			// Autoplay is attempted once; after this either path is closed until the next fresh
			// launch.
			autoPlayOnStart = false;
		}

	}

}
