/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and downloads through a bound AudioCacheService. onStart binds both
 * services and registers local receivers for playback, ringtone and playlist-manager broadcasts,
 * and onStop undoes all of this, so every callback that touches the services must cope with null
 * references. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved as "Radio258190_playlist.json" by Radio258190_PlaylistManager, which
 * hands the result back through a static slot and a broadcast. Row context-menu actions use the
 * menu group id for the action and the item id for the row. Shuffle and repeat choices are written
 * to shared preferences and applied to both the local list and the service's list.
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

/**
 * Serves as the click listener for its own transport buttons and as the adapter's item-click and
 * context-menu listener, so every row tap and long press ends up in onItemClick, onCreateTrackMenu
 * or onContextItemSelected below.
 */
public class Radio258190 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean enabled = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Registered in onStart for the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
     * TRACK_CHANGED and ERROR actions and unregistered in onStop, so it only updates the controls
     * while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String s;
            String action = intent.getAction();

            // The service may be playing some other playlist; in that case its broadcasts must not
            // change this screen's title, time or buttons, so every action is dropped.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");

                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

                // The extra has to hold the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name, and nothing here catches that.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                switch (ps) {
                    case Preparing:
                        // Preparing: the title comes from the service because the new track's text
                        // may not have arrived by broadcast yet; the seek bar and clock are reset
                        // to the start.
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        s = "0:00";
                        setTimeText(s);
                        break;

                    case Stopped:
                        // This is the only place that assigns the seekBar field; onStop nulls it,
                        // so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        s = "0:00";
                        setTimeText(s);
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked, except when it already shows the "no
                        // track" text, which is left in place so that message survives a stop.
                        s = "";
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(s);
                            }
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the one-second progressUpdater, so the clock
                        // runs again after a resume.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeView != null) {
                                blinkHelper.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Pausing starts the blink helper. Preparing, Stopped and Playing stop it and
                    // make the time visible again.
                    case Paused:
                        // Paused shows the play button and starts the blink of the time view; the
                        // blink runnable flips its visibility each time it runs.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so each row can reflect the new
                // playback state; recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The position is read the same way in both branches; the seek bar is moved only when
            // it has been found, while the clock text is always updated. A missing extra reads as
            // 0.
            if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormat.format(seekPosition);
                    setTimeText(text);
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    s = TimeFormat.format(seekPosition);
                    setTimeText(s);
                }
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");

                // A null or empty text becomes the "no track" string. A non-empty text that
                // arrives while the service is stopped is blanked unless the title already reads
                // "no track", matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // A track change alone is answered by returning, leaving the controls to the state and
            // text broadcasts.
            if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // A service error replaces the track title with its message; a broadcast without a
            // message leaves the title as it was.
            if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * unregistered in onStop.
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
     * Brings the cache records of the shown playlist in line with the files on disk and with the
     * player's state, off the main thread. cacheConnection starts it once the cache service is
     * bound, and onStop cancels it. The result is a Boolean telling onPostExecute whether any
     * record changed and the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be set before execute, because doInBackground dereferences it straight away;
         * cacheConnection sets it on the line after construction.
         */
        Radio258190 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The list and player references are read once, so the loop keeps walking the same
            // list object even if the main thread replaces the playlist field meanwhile.
            final Playlist list = activity.playlist;
            final AudioService playerService = activity.audioService;
            // A boxed false is returned, never null, because onPostExecute casts the result to
            // Boolean and unboxes it.
            if (list == null || activity.audioCacheService == null) {
                return false;
            }

            // Both settings are read once per run. With caching turned off, no file counts as
            // present, so every record marked downloaded is cleared in the checks below.
            final boolean cacheAudioFiles = CacheSettings.isCacheEnabled();
            final boolean autoDownloadNewFiles = CacheSettings.isAutoDownloadEnabled();
            boolean changed = false;

            // With the player bound, each row is also matched against what is playing; without it,
            // only the file checks of the else branch run.
            if (playerService != null) {
                boolean activePlaylist = false;
                AudioItem nowPlayingItem = AudioItem.empty();

                // The current item is fetched only when the service holds this same list;
                // otherwise nowPlayingItem stays AudioItem.empty() and activePlaylist stays false,
                // which stops any play-state update below.
                activePlaylist = list.isSamePlaylist(playerService.getPlaylist());
                if (activePlaylist) {
                    nowPlayingItem = playerService.getCurrentItem();
                }

                int n = list.size();
                // Cancellation is checked before each row, so a cancel from onStop ends the loop
                // at the next item rather than finishing the whole list.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = list.getItem(i);

                    if (audioItem != null) {
                        String url = audioItem.uri;
                        boolean sameItem = audioItem.isSameAs(nowPlayingItem);

                        // Only rows with a cache record get the file checks and the
                        // queued-download handling; rows without one can still get a play state
                        // from the block after this one.
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A record flagged downloaded keeps the flag only if caching is on, it
                            // names a file and that file exists. For example, a record whose file
                            // name is empty is marked not downloaded and the list is flagged as
                            // changed.
                            if (cacheItem.downloaded) {
                                boolean exists = false;

                                if (cacheAudioFiles) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else {
                                // A record not flagged downloaded but in the DOWNLOADED state is
                                // settled one way or the other: an existing file sets the flag, a
                                // missing one drops the state to NONE. Both outcomes count as a
                                // change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (cacheAudioFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState ls = cacheItem.state;

                            // Queued items are handed to the downloader only when auto-download is
                            // on, the item can be downloaded and it is not a live stream. Any
                            // other record still marked PLAYING or STREAMING is reset to STOPPED
                            // unless it is the service's current item in this same list.
                            if (autoDownloadNewFiles && ls == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                            } else {
                                if (ls == CacheItem.CacheState.PLAYING || ls == CacheItem.CacheState.STREAMING) {
                                    if (!activePlaylist || !sameItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The player's state wins for the current item: playing and streaming
                        // gives STREAMING, playing otherwise gives PLAYING, paused gives PAUSED.
                        // In any other player state no status is written for it.
                        CacheItem.CacheState toState = null;

                        if (activePlaylist && sameItem) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    toState = CacheItem.CacheState.STREAMING;
                                } else {
                                    toState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (playerService.isPaused()) {
                                toState = CacheItem.CacheState.PAUSED;
                            }

                            if (toState != null) {
                                // This write happens whether or not the row had a cache record,
                                // keyed by the item's uri.
                                activity.audioCacheService.setStatus(url, toState);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the player, the file checks match the ones above, but no record is moved
                // into or out of a playing state.
                int n = list.size();

                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = list.getItem(i);

                    if (audioItem != null) {
                        String url = audioItem.uri;

                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.downloaded) {
                                boolean exists = false;

                                if (cacheAudioFiles) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(filePath);
                                            exists = file.exists();
                                        }
                                    }
                                }
                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (cacheAudioFiles) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File file = new File(filePath);
                                                exists = file.exists();
                                            }
                                        }
                                    }
                                    if (!exists) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is autoboxed to Boolean for onPostExecute.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changedObj) {
            // Even a finished task checks for cancellation, and the list is redrawn only when at
            // least one record changed; the activity's view may be gone, hence the null checks.
            if (!isCancelled()) {
                boolean changed = (Boolean) changedObj;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Swatch colour from onToolbarSwatchReady, applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver on first creation.
     */
    int accentColor = -1;
    /**
     * The last text given to setTrackTitle; it is saved across recreation and compared with the
     * "no track" string to decide whether a stop blanks the title.
     */
    private String statusText;

    /**
     * Starting value for the control colour; applyToolbarColor replaces both this and controlTint
     * from the theme or the swatch text colour.
     */
    private int controlColor = -536870913;
    private int controlTint = -536870913;

    /**
     * Set when cacheConnection connects; while it is null, downloads and deletions are sent to
     * AudioCacheService as start commands instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set when playbackConnection connects and nulled in onDestroy; nearly every playback path
     * checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBinding marks a bindService call still waiting for its connection, so onStart does
     * not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Each receiver field is non-null exactly while its receiver is registered; onStop unregisters
     * and nulls them so the next onStart registers fresh ones.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AsyncLoadTask serviceTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheSyncTask cacheTask;

    /**
     * Each flag gates both the context-menu entry for that action and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Track-info dialog state, saved in onSaveInstanceState and restored in onCreate so an open or
     * pending info dialog survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * A stream uri that isNotLastBadHtml compares against; when a live item's uri equals it, the
     * status lookup is skipped and the dialog shows without stream data. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Both views are found lazily by setTimeText and setTrackTitle; trackTitleView is nulled in
     * onStop and playTrack so the next title update finds it again.
     */
    private TextView timeView;
    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of mode changes replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private Playlist playlist;

    private boolean shareVisible = true;

    private boolean titleBlinkOn = false;
    /**
     * Each run flips the time view's visibility, so successive runs give a blink: with
     * titleBlinkOn false the first run hides the view, the next shows it again. The Stopped,
     * Preparing and Playing cases stop it and force the view visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted to it from background
     * callbacks run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    private MenuItem refreshItem;
    /**
     * Row to start on launch, read from the "AutoPlayTrack" extra; -1 means none. It is consumed
     * by whichever of updateList or the playback connection sees both a playlist and a bound
     * service first.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification; cleared once playback of
     * the first row has been tried.
     */
    private boolean autoPlay;
    /**
     * playlistExpandable chooses between a manager-loaded list and a fixed resource list;
     * needRefreshAction keeps the refresh menu entry; progressPending means a refresh animation
     * was asked for before the menu existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressPending;

    /**
     * Ticks the clock once a second while the service is playing, by posting itself again with a
     * 1000 ms delay; it stops by not reposting once playback ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                String s;

                if (seekBar != null) {
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                        s = "0:00";
                    }
                    setTimeText(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();

                    if (position != -1) {
                        s = TimeFormat.format(position);
                    } else {
                        s = "0:00";
                    }
                    setTimeText(s);

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The sound kind (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
     * answer; -1 means nothing is waiting. They survive the permission and settings round trips
     * and are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * On connect the shared cache file is selected first and this screen's cache file is merged
     * into it, and only then is the sync task started, so it reads the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio258190_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio258190.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; the audioCacheService reference itself is left
            // as it is.
            cacheBound = false;
            serviceTask = null;
        }
    };

    /**
     * When the player connects, the controls are refreshed, a paused blink is resumed, the service
     * and this screen are brought onto one playlist, and any pending auto-play is carried out.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist listToPlay = audioService.getPlaylist();
                boolean loadList = false;

                // A service with no list, or an empty one, is given this screen's list without
                // auto-start, so connecting alone never starts playback.
                loadList = listToPlay == null || listToPlay.size() == 0;

                if (loadList) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already plays this same list, its instance is adopted here
                    // and given to the adapter, so the screen and the service share one current
                    // index and play state.
                    if (playlist.isSamePlaylist(listToPlay)) {
                        playlist = listToPlay;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(listToPlay);
                        }
                    }
                }

                // A start is allowed when the service is stopped, or paused on a different list; a
                // paused track of this same list is left alone. For example, paused on this list
                // with autoPlayTrack 2 nothing starts, yet the request is still consumed.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so a later
                    // reconnect does not replay them.
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (canStart) {
                        playTrack(0);
                    }

                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio258190_activity_title);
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
     * Each entry encodes the action in its group id (1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share, 6 track info) and the row in its item id; onContextItemSelected decodes
     * both. For example, sharing row 5 is group 4, id 5.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The track-info entry is offered only when the row's item exists; a missing
                    // item still gets a generic header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    // The ringtone entry also needs a phone service, because a ringtone is
                    // pointless on a device without telephony.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
     * The item id is the row position and the group id the action; -1 or an unknown group goes to
     * the superclass. Besides the groups added in onCreateTrackMenu, this also handles groups 11
     * to 19 for download, play, pause, stop, progress reset and delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            int category = item.getGroupId();

            switch (category) {
                // For each sound kind, writing system settings must be allowed before the storage
                // permission is checked; if it is not, the user is first sent to the
                // write-settings screen, and the choice is remembered to resume afterwards.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                }

                // Builds a plain-text share of the row's description; a missing playlist or item
                // shows a toast and no chooser starts.
                case 4: {
                    if (shareAllowed) {
                        Intent i = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                String nowPlayingText = formatNowPlaying(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ColorResolver.resolve(this, accentColor));
                                }
                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }

                    }
                    break;
                }

                // Stores the item and shows progress dialog 3; its onPrepareDialog starts the
                // actual lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download-then-play: a PendingIntent for AudioService's PLAY action, carrying the
                // row, player type 3, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist file, is given to the cache service to
                // fire once the download finishes.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep each PendingIntent distinct, since
                            // PendingIntents that differ only in extras would otherwise be treated
                            // as the same one.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio258190_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio258190_PlaylistManager.createLoadIntent(this,
                                    "Radio258190_playlist.json");
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingPlay != null) {
                                // A bound cache service is called directly; otherwise the same
                                // uri, auto-play flag and PendingIntent go as extras of a DOWNLOAD
                                // start command.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio258190");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: the same two routes as above, with auto-play off and no
                // PendingIntent.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; with it unbound the selection is
                // consumed and nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio258190");
                    break;
                }

                // Pause and stop act only when the row is the current item of the list the service
                // is playing; any other row is ignored.
                case 16: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                // Resets the stored progress for the row to 0, first stopping playback when the
                // row is the one playing. With the cache unbound and the row not playing, nothing
                // changes and the list is not redrawn.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean removed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            removed = true;
                        }

                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the row's cached file, through the bound service or, when unbound,
                // through a DELETE start command.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Records the choice, then checks the storage permission. If granted, the sound is set at once
     * and the record cleared. If not, either a rationale dialog or the system request follows, and
     * onRequestPermissionsResult finishes the job using the same request code.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The dialog listener sees -1 for OK and -2 for Cancel; OK
                                // requests the permission with the stored code, anything else
                                // drops the pending choice.
                                switch (which) {
                                    case -1: {
                                        ActivityCompat.requestPermissions(Radio258190.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    case -2:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map onto RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM, whose value is 4.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for a ringtone a phone service. Each failure shows a toast naming the sound kind or the
     * error; on success SetRingtoneService is started with the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds are
                    // still allowed without telephony.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Takes RingtoneManager type values: 1 gives the ringtone label, 2 the notification label, 4
     * the alarm label; any other value throws. Its callers only pass those three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on the button value; leaving the
     * dialog by back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent i;
            switch (v.getId()) {
                case R.id.play:
                    // Play hands this screen's list to the service and starts it at the list's
                    // current index, or 0 when there is no list; with the service unbound the tap
                    // does nothing.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        i = new Intent(audioService.getPlayAction(), null, this,
                              audioService.getClass());
                        i.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        i.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                        startService(i);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio258190");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                    break;

                // When the service plays this list, previous and next are sent to it; otherwise
                // only the local list's cursor moves and the list is redrawn, without starting
                // playback.
                case R.id.prev:
                    if (isPlaylistActive()) {
                        i = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(i);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;


                case R.id.indicator_shuffle:
                    // Shuffle toggles from the saved mode: sequential becomes shuffle, and any
                    // other mode becomes sequential.
                    Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                    if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing list or
                    // mode counts as OFF.
                    Playlist.RepeatMode currentRepeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (currentRepeatMode) {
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
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, then picks the
     * playlist source before loading ads and applying colours. Services and receivers are not
     * touched here; onStart handles them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio258190_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // setInflatedId(View.NO_ID) lets the inflated controls keep the id from their own
            // layout instead of taking the stub's.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // These locals shadow the field and are only used to choose the load age below.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        // Keys match onSaveInstanceState; the saved title is shown at once so it does not flash
        // empty after rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play only on a fresh launch; recreation or a notification tap must not restart
        // playback.
        this.autoPlay = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable list is loaded from its saved file and a fixed one
        // is built from the resource arrays right away. If it is busy, the result arrives later by
        // broadcast, and the refresh animation is shown while it expands.
        if (!Radio258190_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio258190_track_types, R.array.Radio258190_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 86,400,000 ms is 24 hours, so a saved list up to a day old is accepted. When
                // track info is showing or pending after recreation, 0 is passed instead.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio258190/radio_playlist_25";

                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio258190_track_files,
                        R.array.Radio258190_track_titles, R.array.Radio258190_track_descriptions, R.array.Radio258190_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                // The fixed list's id is the class name, the same id expandPlaylist gives, so
                // isSamePlaylist can match it against the list held by the service.
                playlist = tracks.build();

                updateList();
            }
        } else {
            // After recreation the saved flags already hold these values, so they are only
            // computed on a first creation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio258190_track_types, R.array.Radio258190_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio258190_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 means no swatch text colour, so the controls take the theme colours until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so its callback cannot reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share is pinned as an action; refresh is kept only for expandable lists, and its item is
     * captured so a refresh that started before the menu existed can show its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's play state and
     * current index, into this activity's own preferences; restoreListScroll reads listIndex back.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The scroll position is saved first, because the expanded list arrives by broadcast
            // and updateList then scrolls back to it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio258190");
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so the superclass also receives them.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String s;
                String nowPlayingText;
                s = "";
                // With a current track in the service, its now-playing text is wrapped in the
                // "listening to" string unless it is empty or the "no track" text, and a remote
                // item's uri follows after a space. Without one, the local list's current item is
                // described by formatNowPlaying.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                            s = nowPlayingText;
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (s.length() > 0) {
                                s += " ";
                            }
                            s += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        nowPlayingText = formatNowPlaying(audioItem);

                        s = nowPlayingText;
                    }
                }

                if (s.length() == 0) {
                    s = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(i);
                handled = true;
                break;

            default:
                break;
        }

        boolean result;

        if (handled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Builds "title (details)", where the details are artist, album and year joined by ", ",
     * skipping empty parts. For example title "T", no artist, album "B", year "Y" gives "T (B,
     * Y)". A remote item gets its uri after a space, an item without a title is shown by uri
     * alone, and the result is always wrapped in the "listening to" string.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;

                boolean hasArtist = false;

                String artist = item.artist;
                hasArtist = artist != null && artist.length() > 0;

                String album = item.album;

                boolean hasAlbum = false;

                hasAlbum = album != null && album.length() > 0;

                String year = item.year;

                boolean hasYear = false;

                hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;

                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        int resId = R.string.listening_to;

        return getString(resId, nowPlayingText);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so a later updateList can return to it.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);

                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();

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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only expandable lists are rechecked on return: an EXPANDED status means the manager holds a
     * newer list to fetch by expanding again, and a SAVED one means the file is reloaded with the
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio258190_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveListState, or the top when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter;
        streamMode = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3; serviceBinding blocks a second bind
        // until onStop clears it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart; a successful connection sets it again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may already be bound from an earlier start, so the controls are refreshed
        // now instead of waiting for a connection callback.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is busy with it.
        if (playlistExpandable) {
            if (!Radio258190_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is also needed when only a bind is pending, because bindService was already
        // called.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The pending tick is removed so the clock stops while the screen is hidden;
        // updatePlaybackUi restarts it.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        // Dropping these references makes the next updates look the views up again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Codes 1 to 3 are the sound kinds used as permission request codes. A grant sets the sound
     * for the remembered row; a denial does nothing. The pending choice is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** For the extracted track-info callbacks: the lookup is over. */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    void setTrackInfoButtonVisibilityFlag() {
        trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to refresh before the dialog shows. */
    void refreshOptionsMenu() {
    }

    /**
     * From API 23 the user must allow writing system settings explicitly; earlier versions grant
     * it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasService = phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasService;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the remembered choice from there; Cancel or dismissal drops it.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev335074.app379109"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case -2:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * On return from the settings screen the choice resumes only if writing is now allowed and a
     * choice is pending; otherwise the pending choice is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; the text colour is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);

            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * With -1 the control colour is the toolbar theme's primary colour, when the theme attribute
     * is set; otherwise the swatch text colour is used. It is applied as an SRC_IN filter to play,
     * pause and stop and as the text colour of title and clock.
     */
    private void applyToolbarColor(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = swatchTextColor;
        }

        controlTint = controlColor;

        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tw = (TextView) findViewById(R.id.track_title);

        if (tw != null) {
            tw.setTextColor(controlColor);
        }

        tw = (TextView) findViewById(R.id.time_current);

        if (tw != null) {
            tw.setTextColor(controlColor);
        }

        view = (ImageView) findViewById(R.id.stop);

        if (view != null) {
            view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 2 shows the track info and clears showingTrackInfo when closed; dialog 3 is the
     * progress shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = b.create();
                break;
            }
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling progress stops the lookup and removes the dialog so the next
                        // request builds it anew; with no lookup running, the dialog is only
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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

        // Each section of the info dialog is shown only when its text is non-empty; a missing
        // title shows the "no title" text instead.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null) {
                        String title = null;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }

                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    String artist = trackInfoArtist;
                    if (artist != null && artist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(artist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    String album = trackInfoAlbum;
                    if (album != null && album.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(album);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    String year = trackInfoYear;
                    if (year != null && year.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(year);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    String shoutcast = trackInfoShoutcast;
                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(shoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    String description = trackInfoDescription;

                    if (description != null && description.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(description);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling earlier would use the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Opening the progress dialog starts the lookup: a status lookup for live streams, an
            // asset read for bundled tracks, and a remote read otherwise. Each finishes through
            // showTrackInfo or the numbered callback classes.
            final AudioItem itemToGetInfoFor = trackInfoItem;

            if (itemToGetInfoFor != null) {
                if (itemToGetInfoFor.type.isLiveStream()) {
                    String url = itemToGetInfoFor.uri;

                    // A live stream whose uri equals lastBadHtml is not looked up again; the
                    // dialog opens with no stream data.
                    boolean getInfo = isNotLastBadHtml(url);

                    if (getInfo) {
                        trackInfoItem = itemToGetInfoFor;
                        // Remembers a stream whose status page gave nothing usable
                        StreamInfoTask task = new StreamInfoTask(new Radio258190$15(this, itemToGetInfoFor));
                        trackInfoTask = task;
                        task.execute(new String[]{url});
                        return;
                    }

                    showTrackInfo(itemToGetInfoFor, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = itemToGetInfoFor;
                TrackInfoCallback callback = new Radio258190$16(this, itemToGetInfoFor);

                if (itemToGetInfoFor.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = itemToGetInfoFor.uri;

                        String folder = playlist != null ? playlist.folder : null;

                        // Asset uris are relative to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;

                        AssetFileDescriptor fd = getAssets().openFd(assetPath);
                        task.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio258190$17(this, itemToGetInfoFor));
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{itemToGetInfoFor.uri});
                return;
            }

            // Nothing to fetch, so the progress dialog is removed once this call returns, with a toast.
            if (handler != null) {
                handler.post(new Radio258190$18(this));
            }
        }
    }

    /**
     * Clears the lookup state on the calling thread, then on the main thread closes the progress
     * dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String h = System.getProperty("line.separator");

                    // Stream data counts only when info is a different object from
                    // ShoutcastInfo.empty(). A non-empty song title is placed under the item's
                    // title after two line breaks: title "T" and song "S" give "T", a blank line,
                    // then "S".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String title = info.getSongTitle();

                        if (title.length() > 0) {
                            title = item.title + h + h + title;
                        } else {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        // Any non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + h + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + h + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + h + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + h + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blank here, so those sections are hidden;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; a null url gives false, and with
     * lastBadHtml null any non-null url gives true.
     */
    private boolean isNotLastBadHtml(String url) {
        if (url != null) {
            if (!url.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null) {
            if (text.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    /**
     * The mode goes to the local list, to the service's list and to the shared audio preferences
     * under "PLAYLIST_MODE", which getPlaylistMode reads when lists are loaded.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter before the local list is set; the name is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The list is handed over through the manager's static slot before the SAVE command starts, so
     * the manager finds it when the command runs.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.action.SAVE", null,
                this, Radio258190_PlaylistManager.class);
        i.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio258190_playlist.json");

        Radio258190_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces this screen's list, is
     * synced with the service and rebound to the adapter. A missing saved list triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sendToService = false;

            if ("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The list is sent to the service only when it is bound and either has no list or
                // holds this same list. Because this runs before the field is replaced, a service
                // playing a different list keeps it.
                sendToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio258190_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    // Loaded lists always start with repeat off and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    updateList();

                    // A freshly loaded list is saved again straight away.
                    savePlaylist();

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list, or one older than the age limit, is answered by rebuilding it
                // from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sendToService = !(audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist savedPlaylist = Radio258190_PlaylistManager.getCurrentPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;

                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);

                    updateList();

                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The expanded list is not saved here, since the EXPAND request already asked the
                // manager to save after expanding.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs a reaction, stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before the options menu exists there is no item to animate, so the request is kept in
     * progressPending and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem == null) {
            progressPending = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            progressPending = false;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * only swap its list. It then restores the scroll position and, once the service is bound,
     * carries out a pending auto-play under the same rule as the playback connection.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio258190));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !activePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlay) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused() && !activePlaylist) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method ends here. When the service is not yet bound,
                // autoPlay stays set for the playback connection to use.
                return;
            }

            autoPlay = false;
        }
    }

    /**
     * Only acts when the service plays this list. The title is fetched only when no title view is
     * held, which is the case after onStop or playTrack; the clock is set and, while playing, one
     * tick is scheduled.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        // Removing first keeps at most one tick queued, so repeated calls do not
                        // speed up the clock.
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
     * The pause button shows only when this list is active and pause was asked for; in every other
     * case play shows, so a paused or foreign list always offers play.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        boolean showIfPlaying = false;

        if (isPlaylistActive()) {
            if (showPauseButton) showIfPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showIfPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showIfPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file exists,
     * for example one older than the given age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.action.LOAD", null,
                this, Radio258190_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio258190_playlist.json");

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * statusText is stored even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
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
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio258190");
    }

    /**
     * Moves the local cursor, then starts the row through the service once the adapter can supply
     * the item. The title view is dropped so the next refresh fetches the new title; if the
     * connection is not up yet, a bind is started so the connection callback refreshes the
     * controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);

                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Seeds the manager with an empty list carrying this screen's key, modes and id, then asks it
     * to fill that list from the four resource arrays and save the result to the playlist file;
     * the answer comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio258190.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio258190_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio258190/radio_playlist_25";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio258190_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio258190_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio258190_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio258190_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio258190_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio258190_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Hands a new list to the service while keeping its current track. If the service's list is
     * not equal to this screen's list and not the same playlist as the new one, nothing is handed
     * over.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureInitialized();

                // Carry the current track over when the service holds an equivalent list
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is kept when its item is still the service's current item.
                    // Otherwise the current item is searched in the new list by item and then by
                    // uri: an item that moved from row 4 to row 2 gives index 2. An invalid index
                    // leaves the new list's cursor unchanged.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's play state, so the rows show the right
                // state once it is in use.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Uses the saved preference when it names a valid mode; otherwise the local list's mode, then
     * the service's mode, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;

        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            try {
                result = Playlist.ShuffleMode.valueOf(savedMode);
            } catch (IllegalArgumentException e) {
                result = null;
            }
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * This preference file is shared with the other audio screens, so shuffle and repeat settings
     * carry over between them.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * True only when the service is bound, a list is present and the service holds that same
     * playlist.
     */
    private boolean isPlaylistActive() {
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                return playlist.isSamePlaylist(servicePlaylist);
            }
        }
        return false;
    }
}
