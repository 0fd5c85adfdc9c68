/*
 * Runs a playlist screen for audio tracks and live streams, driving an audio playback service with
 * start-service intents and keeping a cache service's per-track states in step. The playlist is
 * either built at once from resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by a playlist manager service; PlaylistManagerReceiver adopts the manager's static
 * current playlist on its broadcasts and hands it to the audio service. onStart binds both
 * services and registers three local receivers, and onStop undoes each step and saves the
 * playlist. Click handlers, receivers, service callbacks and a background CacheSyncTask all share
 * the playlist and service fields.
 */
package com.mivorio.dev335074.app379109;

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

/**
 * Serves as its own click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. Row taps land in onItemClick, and track menus land in onCreateTrackMenu
 * and onContextItemSelected.
 */
public class Radio69200 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {

    private static boolean adsEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * use here.
     */
    private static ActivityHelper navigationHelper = new ActivityHelper();

    /**
     * Obtained in onCreate, before onStart registers the receivers on it and onStop unregisters
     * them; local broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created each time the cache service connects, and cancelled and dropped in onStop, because
     * it reads this activity's service fields from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These three receivers are non-null only between onStart and onStop; the null checks there
     * keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * -1 means not yet resolved. onCreate fills it once from ColorResolver.resolve, and the share
     * actions pass it back to ColorResolver.resolve for their fallback text.
     */
    int stationIndex = -1;

    /**
     * Holds one of the PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_* codes while a rationale dialog, the
     * system permission prompt or the write-settings screen is open, and -1 when nothing is
     * pending. Every path that ends such a round trip resets it together with pendingItemIndex.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track the pending sound request is for, or -1 when there is none.
     * onActivityResult resumes the request only when both pending fields differ from -1.
     */
    private int pendingItemIndex = -1;

    /**
     * The view fields below are looked up lazily by the methods that use them. onStop clears
     * trackTitleView and seekBar, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Set only while the refresh action is in the menu. While it is null, startRefreshAnimation
     * records the request in startProgressWhenReady instead of animating.
     */
    private MenuItem refreshItem;

    private PlayerType playerMode = PlayerType.STREAM;
    private boolean retainingConfig;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The playlist on screen. Load or expand broadcasts replace it with the manager's current
     * playlist, and onServiceConnected replaces it with the audio service's own object when both
     * are the same playlist.
     */
    private Playlist playlist;
    private Playlist.PlaylistLoader loader;

    private int toolbarColor;
    /**
     * Initial values only. applyThemeColor, called from onCreate, overwrites themeColor unless the
     * toolbar theme attribute resolves to 0, and it always sets accentColor from themeColor.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding is raised when bindService is called, and serviceBound is raised when the
     * connection arrives. Either one stops onStart from binding again, and either one makes onStop
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Takes bindService's return value in onStart, so a bind that fails leaves it false and the
     * next onStart tries again; the connection callbacks and onStop also set it.
     */
    private boolean cacheBound;

    /**
     * With these three false, onCreateTrackMenu adds no ringtone, notification or alarm entries,
     * and onContextItemSelected ignores those groups. Sharing is on, both for the track menu and,
     * through showShareAction, for the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
     * StatusText and compared with the no_track string to decide whether to blank the title on
     * stop.
     */
    private String statusText;

    /**
     * Flipped by each blinker tick, so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so it posts to the thread that built the activity; showTrackInfo
     * and the dialog preparation use it to run dialog work later on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set in onCreate for a fresh launch that did not come from a notification. The first of
     * refreshList and onServiceConnected to have both a playlist and the audio service consumes
     * it, playing track 0 if the service may be started.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack intent extra. When it is 0 or more it takes precedence
     * over autoPlayOnStart, and both are cleared once it is consumed.
     */
    private int autoPlayTrackIndex = -1;
    private int lastRotation = -1;
    /**
     * Keeps the refresh action in the menu; it is set when the playlist is expandable and is saved
     * in instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True while a refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation then, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Returns false for a null URL and for the one URL recorded in failedUrl, so a stream whose
     * lookup failed is not queried again.
     */
    private boolean isUrlNotFailed(String url) {
        return url != null && !url.equals(failedUrl);
    }

    /**
     * From API 23 on, changing system settings such as the default ringtone needs the separate
     * write-settings grant that Settings.System.canWrite reports. Older versions grant it through
     * the manifest, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phoneless. On such a device the ringtone entry is hidden and
     * setting a ringtone is refused.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * startRingtoneService refuses unless the state is exactly MEDIA_MOUNTED, so a read-only mount
     * does not count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for that name exists on disk. CacheSyncTask calls this from its worker thread.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Does nothing unless the audio service is playing from this screen's playlist. The title is
     * refreshed from the service only when trackTitleView is null, which is the state playTrackAt
     * and onStop leave it in. A position of -1 shows 0:00. While playing, any queued
     * progressUpdater is removed before a new one is posted a second later, so repeated calls keep
     * a single one-second loop instead of stacking several.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play while playing, and the reverse otherwise. The flag is ANDed with
     * isPlayingThisPlaylist, so playback of some other playlist leaves this screen's play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE. Dismissing the dialog with back or a touch outside
     * reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Asks the playlist manager service to read Radio69200_playlist.json and passes the largest
     * age, in milliseconds, it may accept. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver start
     * an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.action.LOAD", null, this,
                Radio69200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69200_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Passes the four resource arrays from which the manager builds the tracks, and asks it to
     * save the result to the same JSON file that loadPlaylist reads. The refresh animation then
     * runs until a PLAYLIST_EXPANDED broadcast, or an ERROR carrying ERROR_EXPANDING, stops it.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio69200_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio69200/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The template carries this screen's key, its class name as id, the stored shuffle mode
        // and repeat OFF. It is put into the manager's current-playlist slot before startService,
        // and the receiver reads that same slot back when PLAYLIST_EXPANDED arrives.
        Radio69200_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio69200_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio69200_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio69200_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio69200_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69200_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the new playlist, then
     * restores the saved scroll position. Auto-play then starts a track only when the service is
     * stopped, or paused on a different playlist, so a paused track from this same list stays
     * paused. For example, AutoPlayTrack 3 with a stopped service plays index 3. Either way both
     * auto-play fields are cleared, so the request is used once.
     */
    private void refreshList() {
        // Before onCreate has found the RecyclerView there is nothing to show into, and the
        // auto-play fields stay set for a later call.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio69200));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
                // Returning here keeps autoPlayOnStart from also playing track 0 after an explicit
                // index was handled.
                return;
            }
            if (autoPlayOnStart) {
                boolean sameAsAudioService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsAudioService)) {
                    playTrackAt(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static current-playlist slot, then asks the
     * service to write it to Radio69200_playlist.json. A PLAYLIST_SAVED broadcast follows, and the
     * receiver takes no action on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.action.SAVE", null, this,
                Radio69200_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio69200_playlist.json");
        Radio69200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object. It then persists the enum name under PLAYLIST_MODE, the first place
     * getPlaylistMode looks. commit writes synchronously, so the value is on disk before the toast
     * shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, stores its name under
     * REPEAT_MODE, and shows the optional message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in saved state even when
     * the controls were not inflated.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the elapsed-time view once and reuses it; if the view is missing, the call does
     * nothing.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Null or empty messages are dropped, which is how setShuffleMode and setRepeatMode stay
     * silent when the options menu calls them with null.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Request codes for the storage permission, one per sound type. The same values go into
     * pendingPermissionRequest and into requestPermissions, so onRequestPermissionsResult can tell
     * which sound type to set.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    /**
     * Stores the request first, since the grant may arrive later through a dialog or through
     * onRequestPermissionsResult. When storage writing is already granted, it starts the ringtone
     * service at once and clears the pending fields. Otherwise it shows a rationale dialog when
     * Android asks for one, or requests the permission directly with permissionType as the request
     * code.
     */
    private void setSoundWithPermission(int permissionType, int itemIndex) {
        pendingPermissionRequest = permissionType;
        pendingItemIndex = itemIndex;

        //The External Storage write permission is a dangerous permission
        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (permissionType) {
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    startRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset global
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        } else {
            // Android returns true here after an earlier denial that did not block further
            // prompts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field rather than permissionType, so whatever
                                // request is pending when OK is tapped becomes the request code.
                                ActivityCompat.requestPermissions(Radio69200.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset global and ignore request
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Reset global and ignore request
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // Show the permission request
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionType);
            }
        }
    }

    /**
     * Needed before the storage step whenever canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then checks
     * the grant again and, if it was given, continues into setSoundWithPermission with the stored
     * pending values.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionRequest = permissionType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI scopes the settings screen to this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset global and ignore request
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Reset global and ignore request
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid index, not a live stream and, for
     * ringtones only, a phone; each failure shows its own long toast. SetRingtoneService is
     * started with the item, the playlist folder and the type only when all checks pass. For
     * example, a notification sound on a phoneless device is still set, while a ringtone there
     * shows unable_to_set_ringtone_on_wifi.
     */
    private void startRingtoneService(int itemIndex, int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            } else {
                item = null;
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else{
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast, which
                    // SetRingtoneReceiver receives.
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text for one item. With a title, it appends the non-empty artist, album and
     * year in brackets, separated by commas, then a space and the URI for remote items; without a
     * title it uses the URI alone. For example, title Song, artist A, no album, year 1999 and
     * remote URI u give Song (A, 1999) u. The result is always wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    text = text + " (";
                    if (showArtist) {
                        text = text + artist;
                        if (showAlbum) {
                            text = text + ", " + album;
                        }
                        if (showYear) {
                            text = text + ", " + year;
                        }
                    } else if (showAlbum) {
                        text = text + album;
                        if (showYear) {
                            text = text + ", " + year;
                        }
                    } else if (showYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Only one permission is requested, so the first grant result decides; an empty array or a
     * denial starts nothing. The pending fields are cleared afterwards on every path, including
     * request codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset globals
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 belongs to the write-settings screen opened by
     * requestWriteSettingsPermission. On return the grant is read again with canWriteSettings
     * rather than from resultCode. If it was granted, setSoundWithPermission runs next and may
     * still ask for storage permission, so one sound can need two consecutive prompts.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingItemIndex);
                    }
                } else {
                    // Write settings permission was not granted, so clear the pending request.
                    pendingPermissionRequest = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gets the audio service through the binder's serviceRef. If the service has no playlist or an
     * empty one, it is given this screen's playlist. If it holds the same playlist, this screen
     * adopts the service's object, so both share one current index and state, and the adapter is
     * pointed at that object. A service busy with another playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is already paused on this playlist when the screen binds, the elapsed
            // time starts blinking at once, as it would after a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Autoplay here checks the service state the way refreshList does. The first of the
                // two callbacks to have both a list and a service consumes the request.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canStart) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canStart) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
        // serviceBinding stays as it was.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Calls selectFile with audio_cache.dat and then loadAndMerge with Radio69200_cache.dat, in
     * that order, before starting a fresh CacheSyncTask; onStop cancels any task from an earlier
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio69200_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69200.this;
            cacheSyncTask.execute();
        }

        // loader is dropped along with the flag, while cacheService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * Sets the playlist's current index first, so the playlist handed to the service already
     * points at the chosen track. Nothing happens if the adapter has no item at that index or the
     * service is not connected. trackTitleView is nulled so the next updatePlaybackUi takes the
     * title from the service, and if the connection is not up yet, the same play intent is used to
     * bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The index is resolved through the adapter, so it must be a row position in the list the
        // adapter holds.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean gettingTrackInfo = false;

        setToolbarTitle(R.string.Radio69200_activity_title);

        // The controls come from a ViewStub that is swapped for radio_controls. setInflatedId(-1)
        // passes View.NO_ID, so the inflated root keeps the id from its own layout. If inflation
        // returns null, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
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

        // onCreate assumes the layout has R.id.recycler. The fixed-size flag tells the
        // RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager= new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = ColorResolver.resolve(this);
        }

        // Restores the track-info dialog state. gettingTrackInfo becomes true when the info dialog
        // was showing or when a lookup was still running, which a saved selectedItem shows; it
        // later decides the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            failedUrl = savedInstanceState.getString("LastBad7Html");
            selectedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (selectedItem != null) {
                gettingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayOnStart is true only for a fresh creation, with savedInstanceState null, that
        // was not opened from a notification, so recreation after rotation does not auto-play
        // again.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
            autoPlayOnStart = savedInstanceState == null && !fromNotification;
        } else {
            autoPlayOnStart = savedInstanceState == null;
        }
        // When the manager is idle, an expandable playlist is loaded from the JSON file
        // asynchronously, while a plain one is built here from the resource arrays and shown at
        // once. When the manager is busy, its result arrives later through
        // PlaylistManagerReceiver, which onStart registers. On a fresh start the flags are
        // recomputed, and a running expansion shows the refresh animation.
        if (!Radio69200_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69200_track_types, R.array.Radio69200_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A dialog being restored loads the stored playlist regardless of its age
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // refreshList shows this list at once; with no service bound yet, auto-play is
                // left to onServiceConnected.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio69200/radio_playlist_2";
                builder = builder.fromResources(this, R.array.Radio69200_track_files, R.array.Radio69200_track_titles, R.array.Radio69200_track_descriptions, R.array.Radio69200_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio69200_track_types, R.array.Radio69200_track_files);
            }
            if (Radio69200_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's primary colour until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup. The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cleared on OK or cancel, so saved state does not reopen the
                                // dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds it anew and onPrepareDialog
                        // starts a fresh lookup. With no task running, the dialog simply closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            selectedItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The lookup in flight. showTrackInfo, resetTrackInfoState, the progress-dialog cancel handler
     * and onDestroy set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * volatile makes a write from another thread visible to the UI thread. The value is saved
     * under LastBad7Html and read by isUrlNotFailed.
     */
    volatile String failedUrl;

    /**
     * Redraws the elapsed time from the service position, along with the seek bar when one has
     * been found, then reposts itself one second later while playing. Once playback stops, the
     * loop ends by itself. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return from the background. An EXPANDED status
     * from the manager triggers a new expansion, and a SAVED status triggers a load with a maximum
     * age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio69200_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the scroll position whenever the screen leaves the foreground, so restoreListScroll
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Binds the audio service with a START intent unless a bind is already live or pending, starts
     * and binds the cache service, registers the three local receivers and redraws the controls;
     * onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR are
        // the actions AudioServiceReceiver tells apart.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // At this point audioService holds the reference from an earlier connection, or null
        // before the first one.
        updatePlaybackUi();
    }

    /**
     * Stops the progress loop, saves an expandable playlist unless the manager is already saving
     * or expanding, and cancels CacheSyncTask before unbinding the services it reads. It then
     * unregisters the receivers and drops cached views. The refresh animation is stopped as well,
     * so it does not outlive the menu.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (playlistExpandable && !Radio69200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is unbound as well, which cancels a connection that has not
        // yet arrived.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup and drops the selected item and the audio service reference; this
     * is the only place audioService is set back to null.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        selectedItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is stored only while the info
     * dialog shows; otherwise onCreate's default of 0 applies. A non-null selectedItem marks an
     * unfinished lookup for onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedItem != null) {
            outState.putParcelable("GettingTrackInfo", selectedItem);
        }
        outState.putString("LastBad7Html", failedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows share as a toolbar action or removes it, and keeps the refresh action only when
     * needRefreshAction is set. An animation requested before the menu existed starts here, now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Without a menu item yet, the animation starts once the menu is created
    private void startRefreshAnimation() {
        boolean updateFlag = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            updateFlag = true;
        }
        startProgressWhenReady = updateFlag;
    }

    /**
     * Clearing startProgressWhenReady as well keeps a later onCreateOptionsMenu from restarting an
     * animation that was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that set handled are consumed here. The shuffle items, and the repeat items when there
     * is no playlist, fall through to super after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshList can scroll back to it.
            case R.id.refresh:
                saveListState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69200");
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The share text prefers the service's now-playing text, unless it is empty or equals
            // no_track, plus the URI of a remote current item. Without a service track it
            // describes the playlist's current item. If the text is still empty, it falls back to
            // listening_to filled with the ColorResolver.resolve result for stationIndex.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String stationName = ColorResolver.resolve(this, stationIndex);
                    text = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        return(!handled ? super.onOptionsItemSelected(item) : true);
    }

    /**
     * Encodes the action in the group id (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the track index in the item id, and onContextItemSelected reads both back. An
     * invalid index gets no entries at all.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, the same check startRingtoneService applies.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index. Each handled group returns true whether or not its action
     * found what it needed; unknown groups and an index of -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // showDialog(3) opens the progress dialog, and onPrepareDialog then starts the
                // lookup for selectedItem.
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            selectedItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Each sound type needs write-settings access first and storage permission second,
                // and the index travels through the pending fields across both prompts.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                        }
                    }
                    break;
                case 4: {
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                String text = buildListeningText(item1);
                                if (text.length() == 0) {
                                    String stationName = ColorResolver.resolve(this, stationIndex);
                                    text = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                case 11: {
                    // Download the track and play it once cached
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Distinct request codes keep these PendingIntents from matching an
                            // earlier one with an equal intent, which with flags 0 would return
                            // that earlier one and its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist p = playlist;
                            String title = item1.title;
                            // This play intent, carrying the track index, player type, playlist
                            // id, manager prefix and a pending load intent, is wrapped in a
                            // PendingIntent. The cache service receives it with the download,
                            // either directly or as the AUTOPLAY_INTENT extra of a DOWNLOAD intent
                            // when the service is not bound.
                            Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio69200_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio69200_PlaylistManager.createLoadIntent(this, "Radio69200_playlist.json");
                            // A second IdGenerator code keeps the load PendingIntent separate from
                            // the play one.
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (startIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, true, startIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                    cacheIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio69200");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Downloads without playing, through the bound service, or through a DOWNLOAD
                // intent with AUTOPLAY false when the service is not bound. Live streams and items
                // that are not downloadable are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                cacheService.download(item1.uri);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound service; when none is bound, the request is ignored.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69200");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Resets the row's stored progress in the cache to 0; if the row is the current
                // track, the service stops playback first. The adapter is redrawn only when
                // something changed.
                case 18: {
                    boolean refreshList = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isCurrentPlaylist && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            refreshList = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent to
                // the cache service when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(item1.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69200");
    }

    /**
     * Play hands the playlist to the service and plays its current index, while pause and stop
     * forward to the service. Previous and next go to the service when it plays this playlist;
     * otherwise they only move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex = 0;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            }
            // When previous or next moved the cursor while the service was not playing this list,
            // play starts from the row they selected.
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69200");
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The current mode is read from preferences first, so the toggle follows the last
            // saved mode even if the service's playlist holds another.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap then repeats the current song.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    /**
     * Looks up, in order, the PLAYLIST_MODE preference, this playlist's mode, the service's mode
     * and finally SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that
     * matches no constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * For dialog 2, fills in the title and shows each of artist, album, year, stream metadata and
     * description, with its heading and divider, only when it is non-empty. For dialog 3, starts
     * the lookup for selectedItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out and has a height to scroll through.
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
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem item = selectedItem;
                if (item != null) {
                    // Live streams go to StreamInfoTask unless their URL failed before, in which
                    // case the dialog opens at once with ShoutcastInfo.empty(). Other items are
                    // read from the app's assets or from their remote URI.
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for their stream metadata unless the URL failed before
                        boolean notFailed = isUrlNotFailed(item.uri);
                        if (notFailed) {
                            selectedItem = item;
                            // A failed lookup records the stream's URL as failed.
                            StreamInfoTask playback = new StreamInfoTask(new Radio69200$15(this, item));
                            infoTask = playback;
                            playback.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        selectedItem = item;
                        TrackInfoCallback callback = new Radio69200$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetLoadTask = new AssetInfoTask(callback);
                            infoTask = assetLoadTask;
                            try {
                                String relActualPath;
                                String path = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Assets are resolved relative to the playlist folder: folder
                                // audio and uri a.mp3 open audio/a.mp3. With no folder, or an
                                // empty one, the uri is used as it is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    relActualPath = audioFolder + "/" + path;
                                } else {
                                    relActualPath = path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relActualPath);
                                assetLoadTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                selectedItem = null;
                                if (handler != null) {
                                    handler.post(new Radio69200$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask urlLoadTask = new RemoteInfoTask(callback);
                            infoTask = urlLoadTask;
                            urlLoadTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no selected item nothing is looked up; a runnable is posted instead of
                    // acting inside onPrepareDialog.
                    if (handler != null) {
                        handler.post(new Radio69200$18(this));
                    }
                }
                break;
        }
    }

    /**
     * The trackInfo fields hold what dialog 2 shows. They are saved and restored with the instance
     * state, so the dialog can be filled again after recreation.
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
     * The item being looked up. It is non-null only from the start of a lookup until the lookup
     * ends or is cancelled.
     */
    AudioItem selectedItem;

    // Replaces the progress dialog with the track info dialog on the UI thread
    void showTrackInfo(final AudioItem itemName, final ShoutcastInfo itemTrackInfo) {
        // The task fields are cleared on the calling thread before the runnable is posted, so a
        // late cancel of the progress dialog finds no task to cancel.
        infoTask = null;
        selectedItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastInfo;
                    // ShoutcastInfo.empty() is compared by identity. Only that shared instance, or
                    // null, counts as having no metadata.
                    if (itemTrackInfo == null || itemTrackInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = itemName.title;
                        shoutcastInfo = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        String title;
                        // With song title Song and item title Station, the dialog title becomes
                        // Station, two line separators, then Song. An empty song title leaves the
                        // item title alone.
                        String description = itemTrackInfo.getSongTitle();
                        if (description.length() > 0) {
                            title = itemName.title + eol + eol + itemTrackInfo.getSongTitle();
                        } else {
                            title = itemName.title;
                        }
                        trackInfoTitle = title;
                        StringBuilder sb = new StringBuilder();
                        // A nonzero status reads as online. Each following line fills one format
                        // string: current and unique listeners, then peak, maximum and bitrate.
                        String str = getString(itemTrackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        sb.append(str);
                        sb.append(eol);
                        String str2 = getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(itemTrackInfo.currentListeners), Integer.valueOf(itemTrackInfo.uniqueListeners)});
                        sb.append(str2);
                        sb.append(eol);
                        str2 = getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(itemTrackInfo.peakListeners)});
                        sb.append(str2);
                        sb.append(eol);
                        str2 = getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(itemTrackInfo.maxListeners)});
                        sb.append(str2);
                        sb.append(eol);
                        str2 = getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(itemTrackInfo.bitrate)});
                        sb.append(str2);
                        shoutcastInfo = sb.toString();
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides their
                    // sections, and the scroll offset starts at the top.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemName.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // After removeDialog(3), this swaps the progress dialog for the info dialog,
                    // which onPrepareDialog fills from the fields just set.
                    showDialog(2);

                    isUrlNotFailed(itemName.uri);
                }
            });
        }
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Moves the current position over to a reloaded playlist and hands it to the audio service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. If the service holds a different playlist,
        // nothing is handed over. If the service's object is not this screen's, its current index
        // is kept when that row is still the playing item; otherwise the playing item is found in
        // the new list by item, then by URI. For example, a service index of -1 with the playing
        // item at 6 in the new list makes 6 current. An index that is not valid leaves the new
        // list's index as it was.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioPlaylist.isEqualTo((Object) playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int previousIndex = audioPlaylist.getCurrentIndex();
                    if (previousIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(previousIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            previousIndex = newPlaylist.indexOf(currentTrack);
                            if (previousIndex == -1) {
                                previousIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            previousIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(previousIndex)) {
                        newPlaylist.setCurrentIndex(previousIndex);
                    }
                }
                // Whenever the service had a playlist, the new list takes the service's playback
                // state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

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
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the stored
     * shuffle mode, sync it into the service and redraw. Only LOADED saves it back and restores
     * the paused blink, and only EXPANDED stops the refresh animation, even when no playlist came
     * back. NOT_LOADED falls back to expanding, and ERROR stops the animation only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service is connected
                // and holds either no playlist or the same one as the old list, which also ensures
                // audioService is non-null where it is used below.
                boolean serviceSharesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio69200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // From here on, the screen and the manager share one playlist object.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored playlist is loaded, an expansion from the resource arrays
                // follows.
                startPlaylistExpand();
            } else if ("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceSharesPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio69200_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceSharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.Radio69200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Blinks the elapsed time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick sets the visibility from blinkVisible and then flips the flag, so
            // consecutive ticks alternate between visible and invisible.
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. State changes
     * redraw the buttons, the blinking and the time, then the whole list. Position updates move
     * the time and the seek bar, and now-playing text and error messages go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause at once and resets the time and the seek bar, before
                    // any audio has played.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused keeps the last time on screen but makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked, unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, whichever state arrived.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar == null) {
                    // A missing position extra reads as 0, so 0:00 shows.
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the service is
                // stopped is blanked, unless the title already shows no_track, the same rule the
                // Stopped branch applies.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A background of -1 leaves the controls' colour alone. The foreground goes to
     * applyThemeColor, where -1 falls back to the toolbar theme's primary colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    // -1 picks the primary color of the toolbar theme
    private void applyThemeColor(int newThemeColor) {
        // For -1, themeColor changes only if the toolbar theme attribute resolves to a nonzero
        // theme.
        if (newThemeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = newThemeColor;
            }
        } else {
            themeColor = newThemeColor;
        }
        // accentColor defaults to themeColor and is replaced by the theme's secondary colour when
        // a toolbar theme exists.
        accentColor = themeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        // Views are looked up into locals, leaving the cached view fields as they are. SRC_IN
        // tints each icon's opaque pixels with the theme colour.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(themeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A shared file under a fixed name, separate from the per-activity file that saveListState
     * uses; it holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, as with an empty list or no row
            // fully shown, saves 0. When there is a playlist, its playback state name and current
            // index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // A missing key scrolls to row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // isSamePlaylist decides rather than object identity, and the result is false when either
        // side is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** For the extracted track-info callbacks: the lookup is over. */
    void resetTrackInfoState() {
        infoTask = null;
        selectedItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left pending before the dialog shows. */
    void clearPendingTrackInfo() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
        protected String getActivityTypeForAnalytics() {
            return "Radio";
        }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69200_activity_title);
    }

    // Brings the cache states of the playlist tracks in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; it is the task's only route to the screen's playlist and services.
         */
        Radio69200 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioService playerService = activity.audioService;
            Playlist p = activity.playlist;
            boolean changed = false;
            if (p != null && activity.cacheService != null) {
                // Both settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    // Playback states are assigned only when the service plays this playlist;
                    // otherwise every PLAYING or STREAMING row is set to STOPPED.
                    boolean playQueueActive = p.isSamePlaylist(playerService.getPlaylist());
                    AudioItem playQueueItem;
                    if (playQueueActive) {
                        playQueueItem = playerService.getCurrentItem();
                    } else {
                        playQueueItem = AudioItem.empty();
                    }
                    int count = p.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean playQueueItemMatches = item.isSameAs(playQueueItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A row marked downloaded loses the flag when its file is gone or
                                // caching is off. For example, with caching disabled, every
                                // downloaded row is reset to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED row that is downloadable and not
                                // live is started here, and this branch does not mark the list as
                                // changed.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playQueueActive || !playQueueItemMatches)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left as it is when the
                            // service is stopped.
                            if (playQueueActive && playQueueItemMatches) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playerService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the downloaded flag is reconciled, and
                    // continue skips rows that already agree, so they leave changed as it is.
                    int count = p.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = p.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when some row changed and the task was not cancelled.
            Boolean changed1 = (Boolean) result;
            if (!isCancelled() && changed1 && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
