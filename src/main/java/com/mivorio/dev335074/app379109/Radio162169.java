/*
 * Runs a radio screen that lists stations built from string-array resources, plays them through a
 * bound AudioService, and tracks per-row cache state through a bound AudioCacheService. The
 * playlist arrives by one of two routes: it is built directly from the arrays in onCreate, or it
 * is loaded or expanded by Radio162169_PlaylistManager and delivered by local broadcast to
 * PlaylistManagerReceiver. In both cases it ends up in the shared playlist field, which
 * syncServicePlaylist and playTrack hand to the service. The service reports state, position and
 * title changes back through AudioServiceReceiver. onStart binds both services and registers the
 * receivers, and onStop undoes all of it, so every callback that reads audioService or
 * cacheService must allow for null between those calls.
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

/**
 * Implements the click, row-click and row-context-menu listener interfaces itself, so the adapter
 * and the control buttons all call back into this one object.
 */
public class Radio162169
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {

    //region Static variables
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;
    //endregion

    int accentColor = -1;
    /**
     * Set from the dominant toolbar swatch in onToolbarSwatchReady and then used as the background
     * of the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last title text passed to setTitleText, kept even when the title view is missing. It is
     * saved as "StatusText" and compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;
    /**
     * Ringtone action waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same number is used as the runtime-permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private int pendingType = -1;
    /**
     * List index of the row the pending ringtone action applies to. It is reset to -1 together
     * with pendingType whenever the action completes or is abandoned.
     */
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart. The service calls in this class pass the
     * literal player type 3 rather than this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * Single Toast that showToast creates once and then reuses with new text, so a quick run of
     * mode changes updates one toast instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the text labels. It keeps this default until
     * applyTheme resolves a theme or swatch color.
     */
    private int controlColor = 0xDFFFFFFF;
    /**
     * Derived from controlColor in applyTheme through the theme's secondary color, and falls back
     * to controlColor when the toolbar theme cannot be resolved.
     */
    private int highlightColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onStop or a disconnect. playTrack uses it to decide
     * between binding and just refreshing the progress display.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrack do not bind a second time. onStop unbinds when either this flag or serviceBound is
     * set.
     */
    private boolean bindRequested = false;
    /**
     * With these three flags false, onCreateTrackMenu adds no ringtone, notification or alarm
     * entries, and the matching cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Controls whether a Share entry is added to each row's context menu. shareVisible controls
     * the toolbar share item separately.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every tick of blinkController, so the elapsed-time text alternates between shown
     * and hidden while playback is paused.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created with the activity, so runnables posted through it run on the main thread. Dialog
     * changes made from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index requested by the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
     * consumed once, by whichever of the service connection or refreshList first has both a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcast;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Binding to the cache service selects and merges the cache files and then starts a
     * CacheSyncTask. Unbinding only clears the bound flag and the loader, so cacheService keeps
     * its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder. Any other IBinder type makes this cast
            // throw a ClassCastException.
            ServiceBinder sb = (ServiceBinder) service;
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and the per-activity file is then merged
            // into it. Swapping the two calls would merge into whatever file was selected before.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio162169_cache.dat");
            usesAudioCache();
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reads the playlist, the
            // cache service and the audio service through it on the worker thread.
            cacheSyncTask.owner = Radio162169.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. onStop's unbind check still fires, because
            // cacheBindRequested is not reset.
            cacheBound = false;
            playlistLoader = null;
            usesAudioCache();
        }
    };
    /**
     * Kept so onStop can cancel a sync that is still walking the playlist once the screen is no
     * longer visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once per creation of dialog 2 and filled in by onPrepareDialog. onSaveInstanceState
     * reads its scroll position only when it is non-null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. It is saved across recreation,
     * restored through a posted scrollTo, and set back to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the fields shown in dialog 2. They are written by showTrackInfo,
     * saved under matching "TrackInfo…" keys, and a null or empty value hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress, or null when none is. It is saved as
     * "GettingTrackInfo", and onCreate treats a restored value as "lookup was running".
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup behind the progress dialog. It is cancelled when that dialog is cancelled
     * or the activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of a stream whose info lookup is recorded as bad; isNewHtml refuses to look it up again.
     * It is volatile, so a write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources mark the playlist as expandable. It chooses load-or-expand
     * over building the playlist directly, and it gates saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. Track 0 is then started once
     * the service and playlist are both ready, unless autoPlayTrack names another row.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded to show progress. It stays null until
     * the options menu is built, and also when needRefresh removes the item.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should be shown once refreshItem exists, for the case where an
     * expansion starts before the menu is created. It survives recreation through the saved state.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh option in the options menu. It is set for expandable playlists even when
     * they are only loaded from disk.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same playlist, it may be
     * replaced by the service's own object so both sides share one current index.
     */
    private Playlist playlist;
    /**
     * This field is only ever assigned null, in the cache disconnect callback.
     */
    private Playlist.PlaylistLoader playlistLoader;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * BlinkController decides the tick timing; each tick shows or hides the time view according to
     * blinkVisible and then flips it. Ticks before the view has been looked up change nothing.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the elapsed time once, then reposts itself one second later only while the service
     * reports playing. Pausing or stopping therefore ends the loop by itself, after at most one
     * more tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position. The text then shows "0:00"
                    // rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the time text is the only display, and the next tick is
                    // posted on the time view instead of the seek bar.
                    showsTimeText();
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * On connect, the display is refreshed and the service's playlist is reconciled with this
     * activity's playlist before any pending auto-play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            // Refreshes the title, time and buttons straight away, so a screen reopened during
            // playback does not wait for the next broadcast.
            showsTimeText();
            updateProgress();
            if (audioService != null) {
                // A paused service on this same playlist resumes the blinking time text that
                // onStop's view clearing would otherwise leave static.
                if (isPlayingCurrent()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // Make sure the playlists match.
                    Playlist playlistCopy = audioService.getPlaylist();
                    // An idle service with no tracks adopts this activity's playlist outright.
                    if (playlistCopy == null || playlistCopy.size() == 0) {
                        // The service does not have an active playlist, so give it this activity's one.
                        audioService.setPlaylist(playlist);
                        // The service is always told player type 3, and setAutoStart receives
                        // false, because usesAudioCache() returns false.
                        audioService.playerType = 3;
                        audioService.setAutoStart(usesAudioCache());
                    } else if (playlist.isSamePlaylist(playlistCopy)) {
                        // When the service already holds the same playlist, its object is adopted
                        // here and in the adapter, so rows show the service's current index and
                        // state.
                        playlist = playlistCopy;
                        audioService.playerType = 3;
                        audioService.setAutoStart(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistCopy);
                        }
                    }
                    usesAudioCache();
                    // Auto-play starts only when it would not interrupt. For example, a service
                    // paused on another station's list may be taken over, but one paused on this
                    // same list is left for the user to resume.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Both auto-play flags are cleared even when canStart is false, so a request
                    // is tried only once per launch.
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
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Fixed feature switches for this screen, with no seek bar, a time text, a now-playing title
     * and no audio cache. Call sites that ignore the returned value are unaffected by the call.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Returns "radio_event", built by lowercasing the "Radio" literal.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Creates the list adapter on the first call and afterwards only swaps in the current
     * playlist, then restores the saved scroll row. If the service is already bound, it also runs
     * any pending auto-play, mirroring the check in the connection callback.
     */
    private void refreshList() {
        // Adapter available?
        if (recyclerView == null) {
            return;
        }
        // The adapter is created only once per RecyclerView, so later playlist changes reuse it
        // and keep its view holders.
        if (recyclerView.getAdapter() == null) {
            // Set up the adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio162169);
            recyclerView.setAdapter(adapter);
        } else {
            // Update the playlist for the adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling happens after the adapter has been set, so the saved row index refers to the
        // new data.
        restoreListIndex();
        if (playlist != null) {
            if (audioService != null) {
                // autoPlayTrack takes priority over autoPlayPending. With AutoPlayTrack=3 in the
                // intent, row 3 plays and row 0 is never started.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                }
                // autoPlayPending is cleared whenever the service and playlist are present,
                // whether or not a track was started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saving happens in Radio162169_PlaylistManager. The playlist itself is handed over through a
     * static setter, and the intent carries only the action and the file name.
     */
    private void savePlaylistFile() {
        // Save the playlist file in the background.
        Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.action.SAVE",
                    null, this, Radio162169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162169_playlist.json");
        // This must happen before startService, because the service reads the static current
        // playlist when it handles the SAVE action.
        Radio162169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis along
     * unchanged as the MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the service to load the playlist.
        Intent intent =
                new Intent(
                    "com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.action.LOAD",
                    null, this, Radio162169_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162169_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads the row saved by saveListState from this activity's private preferences, defaulting to
     * the first row when nothing has been saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, together with the playlist's playback state name and
     * current index, so restoreListIndex can return to the same place. Nothing is stored before
     * the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, for example while the list is empty or mid-layout, row 0
            // is stored instead of NO_POSITION.
            if (listIndex == RecyclerView.NO_POSITION) {
                // Nothing's visible?
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the shuffle mode, preferring the activity's playlist, then the service, then
     * SEQUENTIAL. The local variable starts as null, so the fallback chain is always evaluated.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Named preferences file that holds the "PLAYLIST_MODE" and "REPEAT_MODE" keys. It is separate
     * from getPreferences, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the service is bound and its playlist is the same one this activity shows.
     * Most service-driven UI updates are skipped when it is false.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 no special permission is needed to write system settings, so the check reports
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False for null, or for the URI last recorded as bad. Only a URI that is new in that sense
     * triggers a network lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A file counts as cached only when the cache service is bound, the name is non-empty, and the
     * resolved path exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. With a service whose playlist is null,
        // the new list is handed over unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The playlist class is initialized before the isEqualTo comparison that follows.
                Playlist.ensureInitialized();
                // When the service list equals the activity's current list, no index search is
                // needed and only the playback state is copied over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing a different playlist keeps it. The method returns without
                    // touching the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service's index is missing or points at a different item than the one
                    // actually playing, the playing item is searched for in the new list, first as
                    // an item and then by URI. For example, a station moved from row 2 to row 4 is
                    // found at 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over,
                // so rows drawn from it show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service always ends up holding newPlaylist, the same object the activity now
            // uses.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * First step for a ringtone action when system-settings writes are not allowed. It saves the
     * action and row, then explains why; OK opens the system write-settings screen with request
     * code 50, which onActivityResult picks up.
     */
    private void requestWriteSettings(int type, int track) {
        // Need to request permission.
        pendingType = type;
        // pendingTrack is read back in onActivityResult when the user returns from the settings
        // screen.
        pendingTrack = track;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent;
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package, so the user
                        // lands on its toggle directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    // The negative button shares this listener, and it ends the pending action
                    // just like a cancel does.
                    default: {
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showRationale(message, onClick, onCancel);
    }

    /**
     * Second step for a ringtone action: make sure external storage can be written, then run
     * setAsSound. The type doubles as the permission request code, so the result callback can
     * resume the right action.
     */
    private void requestPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        // When permission is already granted, the action runs immediately and the pending fields
        // are cleared. Otherwise they stay set until onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need to request permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display UI and wait for user interaction
                String message = getString(R.string.file_save_permission_request);
                // The system dialog is requested only after the user accepts the explanation.
                // Declining ends the pending action without asking.
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType is read when the button is clicked, not when the
                                // dialog is built. Both happen within this call, so it still holds
                                // the type passed in.
                                ActivityCompat.requestPermissions(Radio162169.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }

                            default: {
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showRationale(message, onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the action number to a RingtoneManager type. Any number other than 1, 2 or 3
            // does nothing and simply clears the pending state.
            switch (type) {
                case 1: {
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Shows a message with OK and Cancel buttons that share one listener, which tells them apart
     * by the which value. Dismissing the dialog without pressing a button goes to onCancel.
     */
    private void showRationale(
            String message,
            DialogInterface.OnClickListener onClick,
            DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, onClick)
            .setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Storage counts as usable only in the fully mounted read-write state. A read-only mount
     * returns false.
     */
    private static boolean isStorageMounted() {
        boolean mounted;
        String status = Environment.getExternalStorageState();
        // We can read and write the media.
        mounted = Environment.MEDIA_MOUNTED.equals(status);
        return mounted;
    }

    /**
     * Validates the request and then hands the item, the playlist folder and the sound type to
     * SetRingtoneService. Each failed check shows its own long toast instead: storage not mounted,
     * no playlist, bad row, live stream, or ringtone on a device without telephony.
     */
    private void setAsSound(int track, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                // Get the item at position track.
                AudioItem trackItem = null;
                // An out-of-range row leaves trackItem null and produces the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(track)) {
                    trackItem = playlist.getItem(track);
                }
                if (trackItem != null) {
                    // Live streams have no finite file to copy, so they are refused for all three
                    // sound types.
                    if (trackItem.type.isLiveStream()) {
                        String notLiveMessage = getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType));
                        Toast.makeText(this, notLiveMessage, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone radio. Notification and alarm
                        // sounds are still allowed on devices without one.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", trackItem);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display word for a sound type, used in the error toasts. Any value other than
     * the three RingtoneManager types throws IllegalArgumentException, so callers must pass only
     * those.
     */
    private String typeLabel(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }

    /**
     * Assumes telephony is present unless the manager exists and reports PHONE_TYPE_NONE. A
     * missing TelephonyManager therefore counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Looks the time view up lazily and caches it. Calls made before the controls layout exists
     * are silently dropped.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts the given row in the service and makes sure this screen is bound to follow it.
     * Nothing starts if the adapter has no item at that index or the service is not yet bound.
     */
    private void playTrack(int trackIndex) {
        // The current index is set on the playlist before it is passed to the service, so both
        // agree on which row is playing.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        Intent intent;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than from the playlist, so the index refers to
        // the rows the user sees.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The action and class both come from the bound service instance, and the row
                // travels as the TRACK_INDEX extra.
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes updateProgress fetch and show the new
                // now-playing text, since it sets the title only while this view is null.
                trackTitleView = null;
                // If the service is not bound yet, it binds with the same intent; otherwise it
                // refreshes the progress display directly.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateProgress();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the latest text is still
     * saved and compared later.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been built yet,
     * it defers through progressPending, which onCreateOptionsMenu checks.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Show the progress as soon as the refresh item exists.
            progressPending = true;
        }
    }

    /**
     * Refreshes the title, the elapsed time and the play/pause buttons from the service, but only
     * when the service holds this playlist. It also starts the one-second updater while playing.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (isPlayingCurrent()) {
                if (audioService.hasTrack()) {
                    // The title is fetched only when the cached view is null, which happens after
                    // playTrack or onStop clear it. Otherwise the broadcasts keep the title
                    // current.
                    if (trackTitleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // Any pending tick is removed before a new one is posted, so repeated
                            // calls never leave two update loops running.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updateControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows pause while this playlist is playing and play otherwise. A true argument is ignored if
     * the service is playing some other list.
     */
    private void updateControls(boolean isPlaying) {
        boolean controlsEnabled = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (controlsEnabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (controlsEnabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is forced back to visible after the blink stops, so it cannot stay hidden from
     * a half-finished blink.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Zeroes the seek bar, if one exists in the layout, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * onReceive only calls usesAudioCache(), which returns false.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            usesAudioCache();
        }
    }

    /**
     * Handles the playlist manager's results. A load or an expansion replaces the shared playlist
     * and hands it to the service, a failed load triggers an expansion from resources, and an
     * expansion error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameList is decided against the old playlist, before it is replaced. A service
                // holding no playlist counts as the same, and sameList is never true without a
                // bound service.
                boolean sameList = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSamePlaylist(playlist)) {
                        sameList = true;
                    }
                }
                // A newly delivered playlist always starts with repeat off, but keeps whatever
                // shuffle mode is currently in effect.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistCopy = Radio162169_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. The service is synced first so its current index carries
                    // over, then the list is redrawn, which may auto-play, and then the merged
                    // result is written back to disk.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylistFile();
                    // audioService is non-null here, because sameList can only be true when it was
                    // bound.
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsTimeText();
                    updateProgress();
                    if (audioService != null) {
                        if (isPlayingCurrent()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                    usesAudioCache();
                }
            } else if ("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When there is no usable saved playlist, it is rebuilt from resources. The
                // PLAYLIST_EXPANDED broadcast that follows installs it.
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except the manager was told to save after expanding, so
                // no separate save is started here.
                boolean sameList = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    if (apl == null || apl.isSamePlaylist(playlist)) {
                        sameList = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlistCopy = Radio162169_PlaylistManager.getCurrentPlaylist();
                if (playlistCopy != null) {
                    playlist = playlistCopy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }
                // Progress is hidden even when no playlist object could be retrieved, so the
                // spinner cannot be left running.
                hideRefresh();
            } else if ("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. A name not in PlaylistStatus would make
                // valueOf throw, while a missing extra is treated as no status.
                String statusStr = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = statusStr != null ? PlaylistStatus.valueOf(statusStr) : null;
                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:{
                            hideRefresh();
                            break;
                        }

                        default:{
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Listens for the results of SetRingtoneService, but takes no action on success or on error.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if ("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every action is ignored unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
                    // The state extra must be an exact PlaybackState name, because valueOf has no
                    // fallback.
                    AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                    switch (audioState) {
                        // Paused shows the play button and starts the blinking elapsed time.
                        case Paused:{
                            updateControls(false);
                            startBlinking();
                            break;
                        }

                        case Playing:{
                            showsSeekBar();
                            showsTimeText();
                            updateProgress();
                            updateControls(true);
                            stopBlinking();
                            break;
                        }

                        // While preparing, the new title is shown at once and the time is reset to
                        // 0:00. The buttons already show pause, so a second tap does not request
                        // play again.
                        case Preparing:{
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }

                        // On stop the title is blanked, unless it already reads no_track, so that
                        // message remains visible.
                        case Stopped:{
                            resetProgress();
                            updateControls(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }

                        default:{
                            break;
                        }
                    }
                    // Every state change redraws the whole list, because row icons depend on which
                    // item is playing and how.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                    // The broadcast carries the position directly, so the service is not queried
                    // here. A missing extra shows 0:00.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        showsTimeText();
                        int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    showsNowPlayingText();
                    String title = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track text. A non-empty title that arrives
                    // while stopped is shown as blank, unless no_track is already showing. For
                    // example, a late title after a stop leaves the line empty.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTitleText(title);
                } else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
                    // Track changes are handled through the state broadcasts.
                } else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title line with its message. An error without a
                    // message changes nothing.
                    String errorText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTitleText(errorText);
                    }
                }
            }
        }
    }

    /**
     * Moves the current row only in the local playlist, used when the service is playing something
     * else, and redraws the list to show it.
     */
    private void commandNextTrack() {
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

    private void commandPreviousTrack() {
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

    /**
     * Applies the mode to both the local and the service playlist, stores it under
     * "PLAYLIST_MODE", and shows a toast only for a non-empty message. Menu callers pass null, so
     * they change the mode silently.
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
        // The mode's enum name is stored so it can be turned back into the enum later. It is
        // committed synchronously.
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
     * The service gets the new mode through setRepeatMode rather than a field write, unlike
     * shuffle. The local playlist and the "REPEAT_MODE" preference are updated as well.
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
     * Starts a background expansion of the station list from the four track arrays. The result is
     * saved to the playlist JSON and announced as PLAYLIST_EXPANDED, and progress is shown until
     * hideRefresh runs.
     */
    private void expandPlaylist() {
        // Expand the playlist in the background.
        Intent intent =
                new Intent(
                    "com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Radio162169_PlaylistManager.class);
        // An empty playlist carrying the key, modes and id is placed in the manager through a
        // static setter. The manager fills it from the resource ids sent in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio162169/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio162169_PlaylistManager.setCurrentPlaylist(builder.build());
        // Only resource ids are sent. The manager reads the file, title, description and type
        // arrays itself, and all four are expected to be parallel.
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162169_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162169_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162169_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162169_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162169_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress is shown after the request has been sent. If the menu is not built yet, the
        // request waits in progressPending.
        showRefresh();
    }

    /**
     * Collapses the progress view when the menu item exists, and in all cases clears the pending
     * flag, so a later menu build does not show progress again.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing for a null or empty message. Otherwise it replaces the text of the shared toast
     * and shows it again.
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
     * Tints the controls and labels. A themeColor of -1 means that no color was supplied, and it
     * is taken from the toolbar theme's primary color. If that theme cannot be found either,
     * controlColor keeps its previous value.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = themeColor;
            }
        } else {
            controlColor = themeColor;
        }
        // highlightColor starts as controlColor and is replaced by the theme's secondary color
        // when the theme exists, with controlColor as that lookup's fallback.
        highlightColor = controlColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            highlightColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }
        // Shuffle and repeat controls are not used in this radio activity.
        ImageView control;
        // The tinted views are looked up again on each call, so a call made before the controls
        // stub is inflated just skips the missing ones.
        control = (ImageView)findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        control = (ImageView)findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label;
        label = (TextView)findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(controlColor);
        }
        label = (TextView)findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(controlColor);
        }
        control = (ImageView)findViewById(R.id.stop);
        if (control != null) {
            control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass over the playlist that brings each row's cache entry into line with the
     * files on disk and with what the service is playing. It returns a Boolean telling
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the owner's fields from the worker
         * thread.
         */
        Radio162169 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist reference is read once, so a replacement made during the walk does not
            // affect this pass.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;

            // With no playlist or no bound cache, the pass reports no change.
            if (ownerPlaylist != null && owner.cacheService != null) {
                // The cache and auto-download settings are read once per pass and applied to every
                // row.
                boolean allowKeep = CacheSettings.isCacheEnabled();
                boolean autodownload = CacheSettings.isAutoDownloadEnabled();
                String uri;
                AudioItem item;
                // When the service plays a different list, current is the empty item, so no row
                // matches it and every PLAYING or STREAMING row is marked stopped.
                AudioItem current = null;
                boolean sameList;
                AudioService playingService = owner.audioService;
                if (playingService != null) {
                    sameList = ownerPlaylist.isSamePlaylist(playingService.getPlaylist());
                    if (sameList) {
                        current = playingService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int n = ownerPlaylist.size();
                    // Cancellation is checked before each row, so the cancel in onStop ends a long
                    // walk early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            // Computed for every row, including rows with no cache entry, because
                            // the playback status below is set regardless of the cache.
                            boolean matchesCurrent = item.isSameAs(current);
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                // A row marked downloaded loses that mark when caching is disabled
                                // or its file is gone. For example, a file deleted outside the app
                                // clears the flag here.
                                if (cacheItem.downloaded) {
                                    if (!allowKeep || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the downloaded flag is settled
                                    // one way or the other: the flag is restored if the file is
                                    // still there, or the state falls back to NONE. In both cases
                                    // the row counts as changed.
                                    if (allowKeep && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Make sure the item is in the right state.
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued row is downloaded only when auto-download is on and the
                                // item is downloadable and not a live stream. State is read from
                                // the entry fetched before the corrections above.
                                if (autodownload && state == CacheItem.CacheState.QUEUED) {
                                    // Live streams are not downloaded.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Mark item as stopped after it stops playing.
                                    if (!sameList || !matchesCurrent) {
                                        // A row still shown as playing or streaming, but not the
                                        // service's current item, is set to STOPPED.
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current row always gets a fresh status of STREAMING,
                            // PLAYING or PAUSED, and the pass then reports a change. The list is
                            // therefore redrawn after each sync while something is active.
                            if (sameList && matchesCurrent) {
                                if (playingService.isPlaying()) {
                                    if (playingService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (playingService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run. Playback statuses
                    // are left as they are.
                    int n = ownerPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (owner.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!allowKeep || !owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowKeep && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            // The value is autoboxed, so the result is always a Boolean.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Safe to unbox, because doInBackground never returns null.
            boolean changed = (Boolean)result;
            // A cancelled task never redraws, even if its pass had found changes.
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean detailActivity = false;
        return detailActivity;
    }

    /**
     * Names of the parent activities, read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static helper, which is asked about "material" for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        boolean canFinish = activityHelper.isReachable(this, "material");
        return canFinish;
    }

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
    static void showStreamInfo(Radio162169 radio, AudioItem item, ShoutcastInfo info) {
        // Forwards to showTrackInfo, which clears the lookup fields and posts the dialog update to
        // the main thread.
        radio.showTrackInfo(item, info);
    }

    /**
     * Clearing both fields ends the lookup state, so a recreation does not restart a lookup that
     * has already finished.
     */
    static void clearTrackInfoLookup(Radio162169 radio) {
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio162169 radio) {
        radio.trackInfoScrollY = 0;
    }

    static void access$5400(Radio162169 radio) {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio162169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The request code is the pending action type set in requestPermission. A grant runs
     * setAsSound for the remembered row, and a denial only drops the action.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, which Android delivers when a request is interrupted, is
                // treated as a denial.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Codes other than 1 to 3 belong to the superclass. The pending fields are still
            // cleared below.
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared on every result, so a later result cannot replay it.
        pendingType = -1;
        pendingTrack = -1;
    }


    // Lifecycle.

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen.
        if (requestCode == 50) {
            // Request code 50 is the write-settings screen opened by requestWriteSettings. If
            // writing is now allowed, the flow moves on to the storage permission step for the
            // remembered action and row.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestPermission(pendingType, pendingTrack);
                }
            } else {
                // Still not allowed when the user returns, so the action is dropped.
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here, before any receiver is registered in onStart.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio162169_activity_title);

        // The music_controls stub is replaced by the radio_controls layout. NO_ID lets the
        // inflated root keep the id set in its own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub has been inflated, and each click is routed to
        // onClick.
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

        // The recycler is required: every later call on it assumes this lookup succeeded.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size, which
        // saves re-measuring the whole view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Resolved once, unless it was already set to something other than -1.
        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        boolean nowPlaying = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running before recreation is restarted from the saved item.
            // onCreate also treats it as grounds to reload the playlist with no age allowance.
            nowPlaying = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title line is restored from the saved text before the service reconnects and
            // sends fresh broadcasts.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A missing extra leaves autoPlayTrack at -1, meaning no specific row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is armed only for a fresh launch. A recreation or a launch from the playback
        // notification leaves playback as it is.
        autoPlayPending = (savedInstanceState == null && !fromNotification) ? true : false;

        // If the manager is still loading or expanding from an earlier instance, no new request is
        // made. Its broadcast fills the list.
        if (!Radio162169_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track resources mark the list as expandable decides whether the list is
            // loaded through the manager or built right here.
            playlistExpandable =
                Playlist.isExpandable(
                        this,
                        R.array.Radio162169_track_types,
                        R.array.Radio162169_track_files);
            if (playlistExpandable) {
                // The refresh option is shown even when the playlist is just loaded from disk.
                needRefresh = true;
                // A max age of 0 is passed when info was showing or being fetched, and 24 * 60 *
                // 60 * 1000 = 86,400,000 ms otherwise. The manager receives it unchanged as
                // MAX_AGE_MILLISECS.
                loadPlaylist(showingTrackInfo || nowPlaying ? 0L : 24 * 60 * 60 * 1000L);
            } else {
                // Non-expandable lists are built synchronously from the same four parallel arrays,
                // with the same key, modes and id as expandPlaylist uses.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio162169/radio_playlist_8";
                Playlist.PlaylistExpander tracks = builder.fromResources(
                            this,
                            R.array.Radio162169_track_files,
                            R.array.Radio162169_track_titles,
                            R.array.Radio162169_track_descriptions,
                            R.array.Radio162169_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The list is shown at once. Auto-play waits here if the service is not yet
                // connected.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The activity was recreated while the playlist is being loaded or expanded.
                playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio162169_track_types,
                            R.array.Radio162169_track_files);
                // Without a saved state these flags are not known, so they are recomputed for the
                // recreated screen.
                needRefresh = playlistExpandable;
            }
            // A running expansion gets its progress indicator back. A plain load does not show
            // one.
            if (Radio162169_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll;
        // An ad is loaded into contentAdLayout; onDelayedAdLoad repeats this.
        ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

        // The display rotation is recorded at creation time.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyTheme take colors from the toolbar theme until a swatch color arrives.
        applyTheme(-1);
    }

    /**
     * Routes the control buttons. Play, pause and stop need a bound service, while previous and
     * next fall back to moving the local selection when the service plays another list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this playlist to the service and starts its current row, or row 0
                // when there is no playlist, then records a Play event.
                case R.id.play:{
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                        // The play intent is also sent while already playing. What it does then is
                        // up to the service.
                        startService(intent);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        // The event uses fixed category, action and label strings.
                        Analytics.trackEvent("Radio", "Play", "Radio162169");
                    }
                    break;
                }

                // Pause and stop are sent to whichever list the service is playing, without
                // checking it against this screen's playlist.
                case R.id.pause:{
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:{
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Previous and next use the service only when it plays this list. Otherwise they
                // move the highlighted row locally.
                case R.id.prev:{
                    if (!isPlayingCurrent()) {
                        commandPreviousTrack();
                    } else {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.next:{
                    if (!isPlayingCurrent()) {
                        commandNextTrack();
                    } else {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL counts as
                // on, so the next tap turns shuffle off.
                case R.id.indicator_shuffle:{
                    Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat:{
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
                    // the cycle starts as if it were OFF.
                    Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
                        case OFF:{
                            // From off to one track.
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:{
                            // From one track to all tracks.
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS:{
                            // From all tracks to off.
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }

                        default:{
                            break;
                        }
                    }
                    break;
                }


            }
        }
    }

    /**
     * Plays the tapped row. Negative positions, such as RecyclerView.NO_POSITION, are ignored
     * before anything is started.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio162169");
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id encodes the
     * row, so onContextItemSelected can decode both. For row 5, Track Info is group 6 with id 5.
     */
    @Override
    public void onCreateTrackMenu(
        ContextMenu menu,
        int position) {

        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Track Info is offered only when the row has an item. Otherwise the generic
                    // menu title is used.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry additionally needs a phone radio, matching the check in
                // setAsSound.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dialog 2 shows the gathered track info, and dialog 3 is the indeterminate progress shown
     * while it is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:{
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog,
                            final int which) {
                            // Clearing the flag stops onPrepareDialog from refilling the view and
                            // keeps a later recreation from showing the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            }

            case 3:{
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(
                        R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the lookup and forgets its
                        // item, so a recreation does not restart it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The dialog is removed rather than dismissed, so onCreateDialog
                            // builds a fresh one next time.
                            Radio162169.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:{
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items according to shareVisible and needRefresh. It
     * captures refreshItem and shows any progress that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        int menuResId = R.menu.radio_list_options_menu;
        inflater.inflate(menuResId, menu);

        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // This is where a progressPending set by an early expandPlaylist finally shows the
            // spinner.
            if (progressPending) {
                showRefresh();
            }
        } else {
            // refreshItem is cleared together with the removed item, so showRefresh and
            // hideRefresh do not touch an item that is no longer in the menu.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the already inflated menu to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ll;
        ll = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Reloads the ad into the same layout used in onCreate.
        AdHelper.loadAd(this, ll);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled, so its callback does not run against a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The service reference is dropped. The binding itself is released in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Decodes the row from the item id and the action from the group id set in onCreateTrackMenu.
     * Each handled group returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch(item.getGroupId()) {
                // Track Info only records the item and opens the progress dialog. The lookup
                // itself starts in onPrepareDialog for dialog 3.
                case 6: {
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(listIndex);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Ringtone-type actions go through the write-settings step first when needed, then
                // the storage permission step, and only then setAsSound.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestPermission(1, listIndex);
                        } else {
                            requestWriteSettings(1, listIndex);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermission(2, listIndex);
                        } else {
                            requestWriteSettings(2, listIndex);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermission(3, listIndex);
                        } else {
                            requestWriteSettings(3, listIndex);
                        }
                    }
                    break;
                }

                // Shares a text line for the chosen row through the system chooser for plain text.
                // Missing data shows a toast instead.
                case 4: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(listIndex);
                            if (trackItem != null) {
                                // The text is the listening_to string around the title, the
                                // details and, for remote items, the URI.
                                String text = buildListeningText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent = intent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Download-then-play. It works only for downloadable items that are not live
                // streams, and it builds a play intent that the cache service fires once the file
                // is ready.
                case 11: {
                    // Download the track and play it when the download is done.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(), so the play and load intents are not merged
                            // with earlier ones. The play intent carries the playlist id, the
                            // manager's action prefix and a load intent, so the service can reload
                            // this playlist when the download finishes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio162169_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                            }
                            // The load intent points at this screen's playlist file, so the
                            // service can rebuild the playlist before playing.
                            Intent loadIntent = Radio162169_PlaylistManager.createLoadIntent(this,
                                    "Radio162169_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Flags 0 means that an existing PendingIntent with the same request
                            // code and intent would be reused. The fresh request code prevents
                            // that match.
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // A bound cache is called directly. Otherwise the cache service is
                                // started with the same data as intent extras.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio162169");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only, with autoplay off. It goes through the bound cache service or,
                // failing that, through a DOWNLOAD intent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service. Without it the request is ignored.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups simply play the row, exactly like a tap on it.
                case 14:
                case 15: {
                    playTrack(listIndex);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio162169");
                    break;
                }

                // Pause applies only when the row is the current track of the list the service is
                // playing, so pausing one row cannot halt another.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Resets a row's saved progress to 0. If that row is playing in the service it is
                // stopped first. The list is redrawn only when something changed.
                case 18: {
                    boolean changed = false;
                    AudioCacheService audioCacheService = cacheService;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(listIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(listIndex), 0);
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
                }

                // Deletes the row's cached file, either directly or through a DELETE intent when
                // the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // Delete the downloaded file.
                            if (cacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups this method does not know, for example from a superclass menu, are passed
                // up unchanged.
                default:{
                    return super.onContextItemSelected(item);
                }
            } // end switch (item.getGroupId())
            return true;
        }
        // An item id of -1 cannot be a row, so it is left to the superclass.
        return super.onContextItemSelected(item);
    }

    /**
     * Handles the toolbar items. The shuffle cases leave handled false, so the superclass still
     * receives those items after the mode has changed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:{
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:{
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // This screen has no current-track view, so the item only reports that there is none.
            case R.id.goto_current_track:{
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The repeat items count as handled only when there is a playlist. Otherwise the
            // superclass gets them.
            case R.id.repeat_mode_off:{
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single:{
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all:{
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.refresh:{
                handled = true;
                // The scroll row is saved before the list is replaced, so refreshList can restore
                // it after the expansion.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio162169");
                break;
            }

            case R.id.stop:{
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Shares what is playing. When the service has a track, it uses the now-playing text
            // plus the URI of a remote item; otherwise it describes the playlist's current row;
            // and if nothing yields text, it falls back to the accent-color string.
            case R.id.share:{
                handled = true;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title that equals the no_track text is not shared. For example, "Nothing
                    // playing" leaves the text empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // For a remote item the URI is appended after a space. If no title was shared,
                    // the text is just the URI.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    // Without a service track, the current row is used only when the playlist has
                    // one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
                // Last resort, so the share intent never carries empty text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default:{
                break;
            }
        }
        // Unhandled items and the shuffle items also reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "listening to" text from an item as the title, an optional parenthesized list of
     * details, and the URI for remote items. For example, title "Song", artist "Band" and year
     * "2001" with no album give "Song (Band, 2001)" before formatting.
     */
    private String buildListeningText(AudioItem audioItem) {
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            // Details are added only when there is a title. An item without one is described by
            // its URI alone.
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                // Empty details are skipped, and the remaining ones are joined with ", " inside a
                // single pair of parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // For remote items the URI follows after a space, so the recipient can open the
                // stream.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else {
                // No title and no URI leaves the text empty, so only the listening_to wrapper
                // remains.
                title = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    title = audioItem.uri;
                }
            }
        }
        // Every path goes through the listening_to format, including a null item.
        title = getString(R.string.listening_to, title);
        return title;
    }

    /**
     * The scroll position and playback state are written each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        // Resets the flag that onRetainCustomNonConfigurationInstance sets.
        retaining = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * lookup that will feed it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:{
                // The info view is filled only while it is meant to be showing. A stale prepare
                // after the user closed it leaves the view alone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // Every track has a title line. An empty title shows the "no title" text
                        // instead.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section (heading, divider and text) is shown only when its
                    // value is non-empty and hidden as a whole otherwise. Artist, album, year and
                    // the stream stats follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out. Scrolling earlier would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:{
                // A null trackInfoItem means the request was cancelled or never set, which is
                // handled by the final branch.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI is recorded as bad is not looked up again. Its dialog
                        // opens with empty info.
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            // Shows the info; a failed lookup records the stream as bad.
                            StreamInfoTask task = new StreamInfoTask(new Radio162169$15(this, audioItem));
                            // The task is stored before it starts, so a cancel of the progress
                            // dialog can reach it.
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-live items get their info either from a bundled asset or from the
                        // remote URI, and both report through the same callback.
                        trackInfoItem = audioItem;
                        TrackInfoCallback callback = new Radio162169$16(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The asset path is the item URI, prefixed by the playlist folder
                                // when there is one. For example, folder "radio" and file "a.mp3"
                                // become "radio/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                                // openFd can fail, for example on a compressed or missing asset.
                                // That case is caught below.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch(IOException ex) {
                                ex.printStackTrace();

                                // On failure the lookup state is cleared at once, and further
                                // handling is posted so it runs after this prepare call.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio162169$17(this, audioItem));
                                }
                            }
                        } else {
                            // Any other item is looked up from its URI in the background.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch, for example after the request was cancelled. The dialog is
                    // removed on the next loop pass, not while it is being prepared, with a toast.
                    if (handler != null) {
                        handler.post(new Radio162169$18(this));
                    }
                }
                break;
            }


        }
    }

    /**
     * Accepts finished lookup results: it clears the lookup state right away, then on the main
     * thread swaps the progress dialog for the info dialog filled from the item and the optional
     * stream info.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // Cleared before posting, so a save that happens between now and the post does not record
        // a lookup that has already finished.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its cancel listener
                    // cannot run, and a later lookup builds a fresh one.
                    removeDialog(3);

                    String title = "";
                    String shoutcast = "";

                    // The stream info counts as present only when it is not the object returned by
                    // ShoutcastInfo.empty(), which is compared by identity.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {

                        String nl = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // With a current song, the title is the station title, a blank line,
                            // then the song. For example, "Station", a blank line, and "Artist -
                            // Song".
                            title = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Stream stats are built line by line: status (online when status is not
                        // 0), current and unique listeners, peak, maximum and bitrate, joined with
                        // the platform line separator.
                        String listeners = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        listeners = listeners + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl;
                        listeners = listeners + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl;
                        listeners = listeners + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl;
                        listeners = listeners + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);

                        shoutcast = listeners;
                    } else {
                        title = audioItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Stream items have no artist, album or year here, so those sections are
                    // hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Scroll to top for new track
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only when it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed according to the
     * manager's stored status: an expanded one is expanded again, and a saved one is loaded with a
     * 24-hour age allowance.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio162169_PlaylistManager.readStatus(this);
            // The return makes sure an expansion and a load are never both started.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being recreated with a retained instance. onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        Object result = super.onRetainCustomNonConfigurationInstance();
        return result;
    }

    /**
     * Saves the lookup item, the info dialog contents and scroll, the menu progress flags and the
     * title text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a lookup is running. Its presence is what onCreate
        // uses to restart the lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view while the dialog is showing. Otherwise no value is
        // stored and onCreate's default of 0 applies.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, and refreshes the
     * display. onStop reverses each step, so the guards here prevent a second binding or
     * registration.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start, to pick up changes made while the
        // screen was stopped.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding is requested once per start cycle. The connection callback then syncs playlists
        // and runs any auto-play.
        if ( !serviceBound && !bindRequested) {
            // The service is not bound, and binding has not been requested yet.
            bindRequested = true;
            // The START action and player type 3 are sent with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound && !cacheBindRequested) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            // The cache service is started before it is bound. Binding alone would let it stop
            // once this screen unbinds, even in the middle of a download.
            startService(cacheIntent);
            cacheBindRequested = true;
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null.
        if (audioReceiver == null) {
            // Get the audio broadcast messages
            filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Get the set ringtone broadcast messages
            filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Get the playlist manager broadcast messages
            filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio162169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the service's current state right away, for example after returning from another
        // app.
        updateProgress();
    }

    /**
     * Stops the update loop, saves an expandable playlist, cancels the cache sync, unbinds both
     * services, unregisters all receivers and drops cached views, so nothing keeps updating a
     * screen that is no longer visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The one-second updater is removed first, so it cannot post again while the screen is
        // stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        if (playlistExpandable) {
            // The playlist is not saved while the manager is already saving or expanding, which
            // avoids competing writes to the same JSON file.
            if (!Radio162169_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        // Cancelling interrupts the worker, and onPostExecute then skips the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindService has been called in either case, so unbindService is matched even if the
        // connection never completed.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clear references so they can be collected.
        trackTitleView = null;
        // Cached views are looked up again on demand by their lazy getters after the next start.
        seekBar = null;
        // Collapses any refresh progress and clears the pending flag while the screen is stopped.
        hideRefresh();
    }

    //region Event Handlers.
    @Override
    protected void onToolbarSwatchReady(
            int dominantColor,
            final int bodyTextColor) {
        // -1 means no dominant swatch color. The controls' background is then left unchanged, but
        // the text color is still applied.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        // A bodyTextColor of -1 makes applyTheme fall back to the toolbar theme's colors.
        applyTheme(bodyTextColor);
    }

    /**
     * Empty override, so the superclass's handling does not run when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {}

    //endregion
}
