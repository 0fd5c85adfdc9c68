/*
 * Runs a radio playlist screen: a RecyclerView of tracks, transport controls and a per-track
 * context menu, all relayed as intents or direct calls to AudioService for playback and
 * AudioCacheService for downloads. Radio165180_PlaylistManager loads, expands and saves the
 * playlist in the background and answers through local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist for the list and the service. AudioServiceReceiver and the one-second
 * progressTicker keep title, time, seek bar and buttons current, but only while the service holds
 * this screen's playlist. onStart binds and registers everything and onStop undoes it, so the
 * service fields may be null at other times.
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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The activity implements the adapter's click and context-menu callbacks itself, so
 * PlaylistAdapter reports row taps to onItemClick and menu creation to onCreateTrackMenu, each
 * with the row's track index.
 */
public class Radio165180 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener
{
    // minimum 24 hours between playlist refresh checks
    private static final long MIN_PLAYLIST_REFRESH_MILLISECS = 86400000L;
    /**
     * File name the playlist manager loads from and saves to; the same name goes into the load,
     * save and expand intents and into the load intent nested in a download's autoplay intent.
     */
    private static final String PLAYLIST_FILENAME = "Radio165180_playlist.json";
    /**
     * Selected in the cache service as soon as it connects, before loadAndMerge is called with the
     * screen's own cache file name.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * Set as the expander key both when onCreate builds the playlist from resources and when
     * expandPlaylist prepares one for the manager.
     */
    private static final String DEFAULT_ICON_PATH = "Radio165180/radio_playlist_24";

    /**
     * Private SharedPreferences file, read through getAudioPrefs, where the shuffle and repeat
     * choices are stored by enum name; the list position lives in the separate getPreferences(0)
     * file.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev335074.app379109.AudioActivity";

    /**
     * Shared by every instance of the screen; it is used only to answer isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // pending sound request, kept while a permission is being requested
    private int pendingRequestType = -1;
    /**
     * pendingItemId is a track index into the playlist, read back by onRequestPermissionsResult
     * and onActivityResult; -1 in either field means there is no request to repeat.
     */
    private int pendingItemId = -1;

    // Audio service and playlist
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters and
     * clears it, which is how the null check in onStart avoids a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * The playlist shown in the list. It is set by the resource build in onCreate, replaced by the
     * service's copy on connect, or replaced by the manager's loaded or expanded playlist, and
     * stays null until one of those happens.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;

    // ringtone service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // broadcast manager
    private LocalBroadcastManager broadcastManager;

    // tracks whether audio service is bound to this activity
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind twice while a
     * connection is still pending; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    // the current player type preference
    private PlayerType playerType = PlayerType.STREAM;

    // audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Started on each cache connection and cancelled in onStop; a new task is built every time
     * because an AsyncTask can run only once.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Taken from bindService's return value in onStart, so it turns true as soon as a binding is
     * under way, before onServiceConnected runs.
     */
    private boolean cacheBound;

    // reused for shuffle and repeat messages
    private Toast toast = null;

    // transport control buttons
    private ImageButton playButton;
    /**
     * Pause is shown in place of play while this screen's playlist is playing; updateControls
     * swaps the two.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // the color to tint control icons
    private int controlColor = -536870913;
    /**
     * Secondary tint that applyColor derives from controlColor when the toolbar theme is found;
     * otherwise it equals controlColor.
     */
    private int controlColorAlt = -536870913;

    // views for showing current time, current track
    private TextView currentTimeView;
    /**
     * Looked up lazily and nulled in onStop so a later start finds the view again; the position
     * broadcast and progressTicker fall back to the time text alone when it is null.
     */
    private SeekBar seekBar;
    /**
     * Nulled in onStop and in playTrack; updateUi writes the now-playing text only while this is
     * null, so those resets make the next updateUi refresh the title.
     */
    private TextView titleView;
    /**
     * Last toolbar swatch from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Starts as Color.WHITE, which onCreate treats as unset and replaces with
     * ColorResolver.resolve; it is also passed to ColorResolver.resolve to build the fallback
     * share text.
     */
    int accentColor = Color.WHITE;

    // context menu and share options
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Only shareEnabled starts true, so by default the track menu offers info and share; the
     * ringtone, notification and alarm entries need their flags set, and the ringtone entry also
     * needs telephony.
     */
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps the share item, always shown as an action, or removes
     * it.
     */
    private boolean showShareAction = true;

    // text shown in the track title view
    private String statusText;

    /**
     * Toggles the current-time view on each tick while playback is paused. Because blinkVisible
     * starts false, the first tick hides the text and the next shows it; callers that stop the
     * blinker set the view visible again, since the toggle may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {

        @Override
        public void run()
        {
            // Before the time view has been looked up the tick does nothing and blinkVisible keeps
            // its value.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Visibility the blinker will apply on its next tick; flipped after each tick.
     */
    private boolean blinkVisible = false;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views and dialogs there.
     */
    private final Handler handler = new Handler();

    /**
     * Service monitoring callback
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        // Called when the connection with the audio service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service comes from serviceRef.get() on the binder; a null result is covered by
            // the null checks here and across the class.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();

            serviceBound = true;

            // Map the stored paused state to the blinker
            updateUi();
            if (audioService != null && isPlaylistActive())
            {
                // A service that is already paused on this playlist gets the blinking time text at
                // once, as a Paused broadcast would have given it had the screen been listening.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // From here the screen and the service are reconciled: a service with no playlist
            // takes this one, while a service holding the same playlist replaces the screen's copy
            // so both work on one object and one current index.
            if (playlist != null && audioService != null)
            {
                Playlist setPlaylist = audioService.getPlaylist();
                if (setPlaylist == null || setPlaylist.size() == 0)
                {
                    // The service has no playlist yet; hand it this one.
                    audioService.setPlaylist(playlist);

                    // Every path that hands the service a playlist from this screen sets player
                    // type 3 and calls setAutoStart(false), as here.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // Adopt the service's copy of the same playlist.
                    if (playlist.isSamePlaylist(setPlaylist))
                    {
                        // Adopting the service's instance means later index changes made by either
                        // side are seen by both.
                        playlist = setPlaylist;
                        
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the adopted instance too, or its rows would
                        // keep reading the replaced copy.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(setPlaylist);
                        }
                    }
                }
                // Playback may start only when the service is stopped, or paused on some other
                // playlist. A paused track of this playlist, or anything playing, is left alone:
                // stopped gives true, paused on this list gives false.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the default start at track 0,
                // and both pending values are cleared once seen, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy, so a non-null audioService alone does not prove the connection is alive.
            serviceBound = false;
        }

    };

    /**
     * Cache service monitoring callback
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The cache service is taken from the binder and used directly from here on instead of
            // intents.
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();

            cacheBound = true;

            // selectFile and loadAndMerge both run before the sync task starts, so its checks run
            // against the cache as it stands after both calls.
            audioCacheService.selectFile(CACHE_FILE_NAME);
            audioCacheService.loadAndMerge("Radio165180_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field rather than through
            // the enclosing instance.
            cacheSyncTask.activity = Radio165180.this;
            cacheSyncTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }

    };

    private AsyncLoadTask loadTask;

    /**
     * Each entry's item id is the track index and its group id names the action, which is how
     * onContextItemSelected recovers both. Group 6, track info, is added only when the index
     * resolves to an item; groups 1 to 4 follow their enabled flags, the ringtone entry also
     * needing telephony.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // With no playlist or an out-of-range index the menu gets no entries at all.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Starts the tapped track through playTrack and records a Play event; negative indexes do
     * nothing.
     */
    @Override
    public void onItemClick(int index)
    {
        if (index >= 0)
        {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio165180");
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio165180_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system write-settings screen.
     * The result code is not consulted: canWriteSettings decides, replaying the stored request
     * through requestSoundPermission, which still checks storage permission, or dropping it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // If user granted permission, repeat request
            if (canWriteSettings())
            {
                // Both values must still be set; cancelling the choice dialog would already have
                // reset them.
                if (pendingRequestType != -1 && pendingItemId != -1)
                {
                    requestSoundPermission(pendingRequestType, pendingItemId);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        }
        // super runs for every request code so other results still reach the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id. Play,
     * pause and stop go to the service as intents; previous and next go to the service only while
     * it holds this playlist, and otherwise just move the local current index.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();

        if (id == R.id.play)
        {
            // Play needs a connected service; before the connection a tap does nothing.
            if (audioService != null)
            {
                // Update cached playlist in case of changes.
                audioService.setPlaylist(playlist);

                // Because the service was just given this playlist, the index sent below refers to
                // it, so a track chosen with prev or next while the service was on another list is
                // the one played.
                audioService.playerType = 3;

                // Resume a paused track or start the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                this.startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio165180");
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            // isPlaylistActive also guarantees audioService is non-null inside this branch.
            if (this.isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (playlist != null)
            {
                // Without an active service only the local selection moves, and
                // notifyDataSetChanged redraws every row so rows bound to the current index
                // update.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (this.isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                this.startService(intent);
            }
            else if (playlist != null)
            {
                // MANUAL is the advance mode for a user-requested next, as opposed to the end of a
                // track.
                playlist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Two-state toggle: SEQUENTIAL turns into SHUFFLE and any other mode into SEQUENTIAL,
            // each with its toast.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            // With no playlist or no repeat mode the cycle starts from OFF, so successive taps go
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }

        }

    }

    /**
     * Item ids carry the track index and group ids the action, as set in onCreateTrackMenu.
     * Handled groups return true; an item id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // item has been selected
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {

            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Groups 1 to 3 share one pattern: with write-settings access the sound
                    // request goes straight to the storage-permission check; without it the user
                    // is first sent to grant write settings and the request is replayed in
                    // onActivityResult.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    // Launch a share dialog
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String description = this.describeItem(audioItem);
                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                            }
                            // A plain-text ACTION_SEND lets the user pick any app that accepts
                            // shared text.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // The item is parked in pendingItem before dialog 3 opens; onPrepareDialog
                        // reads it to start the lookup, and onSaveInstanceState keeps it across
                        // recreation.
                        pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }

            case 11:
            {
                // Start download in background
                if (playlist != null)
                {
                    // Safety check
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are fetched; anything else
                    // falls through to break without a message.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Request codes come from IdGenerator.next(); PendingIntent.getService
                        // with flags 0 returns an existing PendingIntent when a live one matches
                        // both intent and code, so distinct codes keep distinct entries.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String id = audioItem.title;

                        // This intent is handed to the cache service as the autoplay intent; it
                        // carries the play action, track index, player type, playlist id, title
                        // and the manager's action prefix, so it stands on its own without this
                        // screen.
                        Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio165180_PlaylistManager.getActionPrefix());
                        if (id != null && !id.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", id);
                        }
                        // A second PendingIntent, for the manager's load of PLAYLIST_FILENAME, is
                        // nested inside the play intent.
                        Intent loadList = Radio165180_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadList, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        // A null PendingIntent ends the case with an error toast and no download.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true, and startService
                        // creates the service if it is not running.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent download = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                            download.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(download);
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio165180");
                    }
                }
                break;
            }

            case 12:
            {
                // Download without playing
                if (playlist != null)
                {
                    // Safety check
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        Intent download = null;
                        // Same bound-or-intent choice as group 11, but with AUTOPLAY false and no
                        // play intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            download = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                            this.startService(download);
                        }
                    }
                }
                break;
            }

            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling needs the bound cache service; with no connection the selection
                    // has no effect.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both just play the track at the menu's index.
            case 14:
            case 15:
            {
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio165180");
                break;
            }

            case 16:
            {
                // Pause audio service playing from this activity
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and the menu's
                    // track is its current one; on any other row they do nothing.
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = sameList && playlist.isCurrentIndex(index);
                    if (canPlay)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17:
            {
                // Stop audio service playing from this activity
                if (audioService != null && playlist != null)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = sameList && playlist.isCurrentIndex(index);
                    if (canPlay)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18:
            {
                // Stop downloading and playing and set progress to 0.
                if (audioService != null && playlist != null)
                {
                    // callClear records whether anything was reset, so the list is redrawn only
                    // then.
                    boolean callClear = false;
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean canPlay = sameList && playlist.isCurrentIndex(index);
                    // For the track the service is on, playback is stopped before its cached
                    // progress goes to 0; for any other track only the progress is reset, and only
                    // when the cache service is bound.
                    if (canPlay)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Clear current track.
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        callClear = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            callClear = true;
                        }
                    }
                    if (callClear)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
            {
                // Delete local file.
                if (playlist != null)
                {
                    // Safety check
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        Intent deleteIntent = null;
                        // With no bound cache a DELETE intent is started instead, mirroring the
                        // download cases.
                        if (audioCacheService == null)
                        {
                            deleteIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }

        }

        // Every handled group reports the selection as consumed, including those where a flag or
        // check made it do nothing.
        return true;

    }

    /**
     * Builds the controls and list, restores saved dialog and refresh state, reads the launch
     * extras, and then either asks the manager to load the saved playlist, builds one straight
     * from resources, or waits for a manager already at work. recyclerView must exist before
     * refreshList, and autoStartPending must be set before any playlist can arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister the three receivers through
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio165180_activity_title);

        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root's own id in place instead of overriding it.
            controlsStub.setInflatedId(ViewStub.NO_ID);
            boolean haveController = controlsStub.inflate() != null;
            if (!haveController)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick; updateControls later reuses the same
        // fields.
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it need not re-measure itself on updates.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE)
        {
            int resId = ColorResolver.resolve(this);
            accentColor = resId;
        }

        boolean showingTrackInfo = false;
        // State written by onSaveInstanceState comes back here under the same keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pendingItem means a lookup for dialog 3 was cut off, so showingTrackInfo
            // is forced true locally and the playlist load below uses a max age of 0.
            if (pendingItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is reapplied before the services connect, so the last status shows
            // at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // refreshing means the spinner was wanted before the menu existed; onCreateOptionsMenu
            // starts it once refreshItem is found.
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            needsExpand = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null)
        {
            // An AutoPlayTrack of -1, or no extra, means no specific track; any other index is
            // played once both the service and the playlist are ready, by whichever of
            // onServiceConnected or refreshList sees both first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch that did not come from the notification starts track 0 once ready;
        // recreation or a notification tap leaves playback as it is.
        this.autoStartPending = savedInstanceState == null && !fromNotification;
        // When the manager is neither loading nor expanding, the resource arrays decide the path;
        // otherwise the screen waits for the manager's broadcast.
        boolean expanding = Radio165180_PlaylistManager.isLoadingOrExpanding(this);
        if (!expanding)
        {
            // An expandable playlist is loaded from the saved file, with max age 0 while track
            // info is showing and 86400000 ms (24 h) otherwise; a PLAYLIST_NOT_LOADED reply makes
            // the receiver expand it instead.
            boolean alreadyResumable = Playlist.isExpandable(this, R.array.Radio165180_track_types, R.array.Radio165180_track_files);
            this.needsExpand = alreadyResumable;
            if (alreadyResumable)
            {
                needsRefresh = true;
                loadPlaylist(showingTrackInfo || this.showingTrackInfo ? 0 : MIN_PLAYLIST_REFRESH_MILLISECS);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat off, the current shuffle mode and the class name as id, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = DEFAULT_ICON_PATH;
                expander = expander.fromResources(this, R.array.Radio165180_track_files, R.array.Radio165180_track_titles, R.array.Radio165180_track_descriptions, R.array.Radio165180_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.currentShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        }
        else
        {
            // Only a fresh launch recomputes these flags; after recreation the saved values stand.
            if (savedInstanceState == null)
            {
                needsExpand = Playlist.isExpandable(this, R.array.Radio165180_track_types, R.array.Radio165180_track_files);
                needsRefresh = needsExpand;
            }
            // Show the refresh progress while the playlist is being expanded.
            expanding = Radio165180_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                this.startRefreshing();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColor to take the tint from the toolbar theme instead of a given color.
        applyColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during the
     * lookup. The managed-dialog machinery creates each once, and onPrepareDialog refills it every
     * time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        android.support.v7.app.AlertDialog.Builder builder;
        switch (id)
        {

            case 2:
            {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill its fields and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // Both OK and cancel clear showingTrackInfo, so a dismissed dialog is not restored
                // after recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }

                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }

                });
                
                dialog = builder.create();
                break;
            }

            case 3:
            {
                // Set up the "working" dialog box
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes dialog 3
                // so the next request builds a fresh one; with no task running, the cancel only
                // closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }

        }

        return dialog;
    }
    
    /**
     * Inflates the options menu, keeping the share item only when showShareAction is set and the
     * refresh item only when needsRefresh is set; a spinner requested before the menu existed
     * starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show standard Share button
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item for playlist contents
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing)
            {
                this.startRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean showInOverflow = super.onCreateOptionsMenu(inflater, menu, true);

        return showInOverflow;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * The lookup task is cancelled and the item and service references dropped; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false even after changing the mode, so they also reach the
     * base class; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle menu items
        boolean handled = false;
        switch (item.getItemId())
        {

            // The go-to-current-track item always answers with the no_current_track toast.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved first because refreshList restores it after the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio165180");
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {
                // Launch a share dialog
                String description = "";

                // The service's now-playing text is preferred, with a remote item's uri appended;
                // otherwise the local playlist's current item is described, and an empty result
                // falls back to a generic listening_to text.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track text is treated like an empty title, so it is never
                    // shared.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (description.length() > 0)
                        {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                    {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }
                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            // The stop item counts as handled even without a connected service.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
                handled = true;
                break;
            }

            default:
                break;
            
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * List position and playback state are saved on every pause, and retainingInstance is cleared
     * until onRetainCustomNonConfigurationInstance sets it again.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the info view from the
     * trackInfo fields; for dialog 3 it starts the lookup whose callback later replaces the
     * progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // After recreation the dialog can be shown with no info to fill, in which case it
                // is left as built.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, shoutcast, description) follows one
                // rule: heading, divider and text are shown when the value is non-empty, and all
                // three are GONE otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to its current content, so an earlier
                            // scroll could stop short.
                            scrollView.post(new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                break;

            case 3:
                // pendingItem is copied to a final local because the lookup callbacks capture the
                // item while the field is cleared when a lookup ends.
                final AudioItem item = pendingItem;
                // A null item, as after a cancelled lookup, posts Radio165180$18 instead of
                // starting a lookup.
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Radio165180$18(this));
                    }
                    break;
                }

                // Live streams fetch stream info only when their uri differs from lastHtml; a
                // repeat request shows the dialog straight away with empty info.
                if (item.type.isLiveStream())
                {
                    if (isNewUrl(item.uri))
                    {
                        // Get stream info; a failed lookup records the stream's url
                        StreamInfoTask.DownloadCallback streamCallback = new Radio165180$15(this, item);

                        // A new AsyncTask is needed for every execution.
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        // trackInfoTask is stored before execute so cancelling dialog 3 or
                        // onDestroy can cancel it.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // Show the dialog immediately
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }

                // Read the track metadata
                TrackInfoCallback callback = new Radio165180$16(this, item);

                // Assets are opened from the playlist folder: folder radio and uri a.mp3 give
                // radio/a.mp3, while a null or empty folder uses the uri alone.
                if (item.isAsset())
                {
                    // A new AsyncTask is needed for every execution.
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + '/' + fileName : fileName;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                    }
                    catch (IOException e1)
                    {
                        // A missing asset clears the lookup state and posts Radio165180$17 instead
                        // of touching the dialog while it is being shown.
                        e1.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        // Posting avoids dismissing the dialog while it is being shown
                        if (handler != null)
                        {
                            handler.post(new Radio165180$17(this, item));
                        }
                    }
                }
                else
                {
                    // A new AsyncTask is needed for every execution.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                }
                
                break;
                
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the sound request types passed to requestPermissions, so a
     * grant sets the pending track as ringtone, notification or alarm sound; a denial or an empty
     * result does nothing. The pending request is forgotten afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Have permission. Do the task.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Have permission. Do the task.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Have permission. Do the task.
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Forget the pending request
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable playlists are rechecked when the screen comes back: an EXPANDED manager
     * status triggers a new expansion and SAVED a load with the 24-hour max age, while other
     * statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (needsExpand)
        {
            AdHelper.resume();

            PlaylistStatus state = Radio165180_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (state == PlaylistStatus.SAVED)
            {
                loadPlaylist(MIN_PLAYLIST_REFRESH_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Flags that the activity is being retained across a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate; pendingItem is written only when set, so its absence
     * restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read and written only while the info dialog is up; otherwise
        // no offset is saved under that key.
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save current scroll position
            View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewView != null)
            {
                trackInfoScrollY = scrollViewView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshing);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", needsExpand);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; each step is
     * guarded by its flag or field, so a second onStart without onStop repeats none of them.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Refresh the player type preference
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to Service
        if (!serviceBound && !serviceBinding)
        {
            // BIND_AUTO_CREATE creates the service if needed, and the START action and player type
            // ride along in the binding intent.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register AudioServiceReceiver to receive messages.
        if (audioReceiver == null)
        {
            // All five playback actions share one receiver, which ignores them unless the service
            // holds this screen's playlist.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, playlistFilter);
            }
        }

        // Register RingtoneReceiver to receive messages.
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null)
        {
            // The manager's loaded, not-loaded, saved, expanded and error replies all go to
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // updateUi does nothing until the service is connected; onServiceConnected calls it again
        // then.
        updateUi();
    }

    /**
     * Stops the time ticker, saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * stops the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (currentTimeView != null)
        {
            // The ticker is removed from currentTimeView, where updateUi posts it.
            currentTimeView.removeCallbacks(progressTicker);
        }
        
        boolean refreshing = Radio165180_PlaylistManager.isSavingOrExpanding(this);
        if (needsExpand && !refreshing)
        {
            savePlaylistFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio Service
        if (serviceBound || serviceBinding)
        {
            // Either flag means bindService was called, so an unbind is needed even if the
            // connection never completed.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister playback receiver
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Unregister broadcast receivers
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Allow garbage collection
        titleView = null;
        // Both views are looked up again on demand by setTrackTitle and the position handling
        // after the next start.
        seekBar = null;
        
        stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the toolbar color always goes to
     * applyColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int s, int toolbar)
    {
        if (s != -1)
        {
            this.toolbarColor = s;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColor(toolbar);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
     * dialog's scroll. 5400 has nothing left to do here.
     */
    static void showStreamInfo(Radio165180 radio, AudioItem item, ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    /**
     * Clears both lookup fields, the same pair that showTrackInfo and the asset failure path
     * clear.
     */
    static void clearTrackInfoLookup(Radio165180 radio)
    {
        radio.trackInfoTask = null;
        radio.pendingItem = null;
    }

    /**
     * The next info dialog then opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Radio165180 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    static void access$5400(Radio165180 radio)
    {
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;

    /**
     * True while a start at track 0 is still owed to a fresh launch; cleared once
     * onServiceConnected or refreshList sees both service and playlist.
     */
    private boolean autoStartPending;

    /**
     * True while dialog 2 is meant to be visible; saved and restored so onPrepareDialog refills
     * the dialog after recreation.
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
     * Saved under LastBad7Html and compared with a live stream's uri by isNewUrl to skip a repeat
     * stream-info fetch.
     */
    volatile String lastHtml;
    /**
     * Item whose info is being looked up; set before dialog 3 opens and cleared when a lookup ends
     * or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The refresh menu item, or null when the menu has none or is not built yet; startRefreshing
     * and stopRefreshing expand or collapse its action view.
     */
    private MenuItem refreshItem;
    private boolean refreshing;
    private boolean needsRefresh;
    private boolean needsExpand;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int rotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none is pending.
     */
    private int autoPlayTrack = -1;

    /**
     * Always returns radio_event.
     */
    private static String eventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Checks the storage permission, then sets the item as ringtone, notification or alarm sound.
    private void requestSoundPermission(int requestType, int index)
    {
        // Types 1, 2 and 3 map to ringtone, notification and alarm. With storage permission held
        // the action runs at once; otherwise permission is requested using the type as request
        // code, possibly after a rationale, and the pending fields stay set for
        // onRequestPermissionsResult.
        pendingRequestType = requestType;
        pendingItemId = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // With a rationale to show, OK asks for the permission using the stored
            // pendingRequestType, while the cancel button or dismissal forgets the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ActivityCompat.requestPermissions(Radio165180.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                        }
                        else
                        {
                            pendingRequestType = -1;
                            pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            return;
        }

        switch (requestType)
        {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Once the action has run, or for an unknown type, the pending request is cleared.
        pendingRequestType = -1;
        pendingItemId = -1;
    }

    // Asks the user to allow modifying system settings.
    private void requestWriteSettings(int requestType, int index)
    {
        // Stores the request and offers to open the system write-settings screen for this package;
        // the result returns to onActivityResult under code 50, and declining forgets the request.
        pendingRequestType = requestType;
        pendingItemId = index;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                    Radio165180.this.startActivityForResult(intent, 50);
                }
                else
                {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * argb -1 means take the primary color of the toolbar theme; if no theme is found controlColor
     * keeps its current value. The alternate color is recomputed from the result either way, then
     * the play, pause and stop icons and the title and time texts are tinted.
     */
    private void applyColor(int argb)
    {
        if (argb == -1)
        {
            int controlThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (controlThemeId != 0)
            {
                int resId = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, controlThemeId));
                controlColor = resId;
            }
        }
        else
        {
            controlColor = argb;
        }

        controlColorAlt = controlColor;
        int controlThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (controlThemeId != 0)
        {
            controlColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, controlThemeId), controlColor);
        }

        ImageView controlView = (ImageView)this.findViewById(R.id.play);
        if (controlView != null)
        {
            // SRC_IN keeps the icon's shape but replaces its color with the tint.
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView)this.findViewById(R.id.pause);
        if (controlView != null)
        {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        controlView = (ImageView)this.findViewById(R.id.stop);
        if (controlView != null)
        {
            controlView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, sending the argument as its
     * MAX_AGE_MILLISECS extra; the receiver registered in onStart handles the reply.
     */
    private void loadPlaylist(long minAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.LOAD", null, this, Radio165180_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the lookup state and, on the main thread, replaces dialog 3 with dialog 2 filled from
     * the item and any stream info. Artist, album and year are blanked, so their sections are
     * hidden.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // clear task since it is now complete
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    removeDialog(3);

                    // Show shoutcast info, or set defaults if none are found
                    String shoutcast = "";
                    // The shared empty instance, compared by identity, counts as no info.
                    if (info != null && info != ShoutcastInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        StringBuilder b = new StringBuilder();
                        if (info.getSongTitle().length() > 0)
                        {
                            // A stream's current song goes two lines below the item title; title
                            // Jazz FM with song Blue gives Jazz FM, a blank line, then Blue.
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online.
                        b.append(getString(info.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                        b.append(newLine);
                        b.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        b.append(newLine);
                        b.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        b.append(newLine);
                        b.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        b.append(newLine);
                        b.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcast = b.toString();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(item.uri);
                }

            });
        }
    }

    /**
     * Applies the mode to both the screen's and the service's playlist, which may be one object,
     * saves it as PLAYLIST_MODE, and toasts only when a message is given, so the menu items change
     * the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Store the new preference
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String mode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", mode);
                // commit writes to storage synchronously on this thread, unlike apply.
                editor.commit();
            }
        }

        // Display the linked Toast message
        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode rather than by a write to its
     * playlist; the choice is saved as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Store the new preference
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }

        // Display the linked Toast message
        if (message != null && message.length() > 0)
        {
            showMessage(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; back presses and outside
     * taps go to the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder   = new android.support.v7.app.AlertDialog.Builder(Radio165180.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    // Controls the visibility of control buttons
    private void updateControls(boolean playing)
    {
        // If paused, only the Play button is shown
        boolean isPlaying = playing && this.isPlaylistActive();

        // Control the visibility of the Play button
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // Exactly one of play and pause is visible: pause while this playlist is playing, play
            // otherwise.
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        // Control the visibility of the Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null uri is never new.
     */
    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastHtml);
    }

    // Used to expand, refresh or reset the playlist.
    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the resource arrays and starts the
        // spinner, which stops when the EXPANDED broadcast or an ERROR_EXPANDING status arrives.
        Intent intent;

        intent = new Intent("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio165180_PlaylistManager.class);

        // A bare expander with only key, modes and id becomes the manager's current playlist,
        // while the four track arrays travel in the intent as resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = DEFAULT_ICON_PATH;

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        
        Radio165180_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio165180_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio165180_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio165180_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio165180_track_types);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With this flag the manager is asked to save after expanding; the EXPANDED handler,
        // unlike the LOADED one, does not save by itself.
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        this.startRefreshing();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the scroll
     * position, and then applies a pending autoplay if the service is already connected; otherwise
     * onServiceConnected handles it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.AdapterContextListener)this, playlist, R.layout.audio_list_row_radio165180));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();

        boolean autoPlay = false;
        if (playlist != null && audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = true;
                // Same start rule as onServiceConnected: play only when the service is stopped or
                // paused on another playlist. The pending values are cleared even when playback
                // was not started.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    this.playTrack(autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else if (autoStartPending)
            {
                // Is this the same playlist already set in the audio service?
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                autoPlay = true;
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    this.playTrack(0);
                }
            }

            if (autoPlay)
            {
                autoStartPending = false;
            }
        }
    }

    /**
     * Builds title (album, artist, year) with only the non-empty parts, appends a remote item's
     * uri, and falls back to the uri alone when there is no title. Title Song, album A, empty
     * artist and year 1999 give Song (A, 1999). The result is always wrapped in the listening_to
     * string.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean b1 = item.album != null && item.album.length() > 0;
                boolean b2 = item.artist != null && item.artist.length() > 0;
                boolean b3 = item.year != null && item.year.length() > 0;
                if (b1 || b2 || b3)
                {
                    title += " (";
                    if (b1)
                    {
                        title += item.album;
                        if (b2)
                        {
                            title += ", " + item.artist;
                        }
                        if (b3)
                        {
                            title += ", " + item.year;
                        }
                    }
                    else if (b2)
                    {
                        title += item.artist;
                        if (b3)
                        {
                            title += ", " + item.year;
                        }
                    }
                    else if (b3)
                    {
                        title += item.year;
                    }
                    title += ")";
                }
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += ' ';
                    }
                    title += item.uri;
                }
                description = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                description = item.uri;
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Separate from getPreferences(0), which holds the list position and playback state.
     */
    private SharedPreferences getAudioPrefs()
    {
        return this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The screen's playlist wins, then the connected service's mode, and SEQUENTIAL when neither
     * exists; a playlist whose mode is null yields null.
     */
    private Playlist.ShuffleMode currentShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the service's state, position, now-playing text and error broadcasts; the
            // track-changed broadcast is accepted and ignored.
            String action = intent.getAction();

            // Broadcasts are dropped unless the service holds this screen's playlist.
            if (!isPlaylistActive())
            {
                // Ignore all broadcasts from other services or playlists
                return;
            }

            String state;

            // Just update UI for all transitional states. Audio service handles playback system events.
            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be exactly a PlaybackState name, since Enum.valueOf throws
                // for any other string and for null.
                state = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {

                    case Stopped:
                    {
                        // Stopped resets the seek bar and time to zero, shows play, and makes the
                        // time text steady and visible.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows nothing or the
                        // no_track text.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // Nothing to change
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the upcoming title and the pause button at once, before
                        // any position arrives.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        updateUi();
                        updateControls(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // The blinking time text marks a paused track.
                    case Paused:
                    {
                        // Service manages transport state and notifications.
                        updateControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }

                    default:
                        break;

                }

                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // SEEK_POSITION goes to the seek bar and, formatted by TimeFormat, to the time text; a
            // missing extra reads as 0.
            if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar == null)
                {
                    seekBar = (SeekBar)findViewById(R.id.seekbar);
                }
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String sResult = TimeFormat.format(seekPosition);
                    setTimeText(sResult);
                }
                else
                {
                    // No seek bar; just update the current time
                    int seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    String sResult = TimeFormat.format(seekPosition);
                    setTimeText(sResult);
                }
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String currentTrack = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while the service is stopped, a real text is
                // blanked unless the title currently shows nothing or no_track.
                if (currentTrack == null || currentTrack.length() == 0)
                {
                    currentTrack = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // Keep the text
                        }
                        else
                        {
                            currentTrack = "";
                        }
                    }
                }
                setTrackTitle(currentTrack);
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }

            // Display the current error message
            if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    };

    /**
     * Maps the three RingtoneManager types to their label strings and throws
     * IllegalArgumentException for any other type, so callers pass only TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneLabel(int ringtoneManagerType)
    {
        String label = null;
        int resId = 0;
        switch (ringtoneManagerType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
            }
        }
        label = getString(resId);
        return label;
    }

    /**
     * Runs in the background after the cache connects and brings each track's cache entry in line
     * with the files on disk and with what the service is playing. It returns whether anything
     * changed, so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {

        Radio165180 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The playlist and service are read once into locals, so the whole pass works on one
            // pair even if the fields change meanwhile.
            final Playlist list = activity.playlist;
            final AudioService playerService = activity.audioService;
            boolean changed = false;

            CacheItem cacheItem;

            if (list != null && activity.audioCacheService != null)
            {
                // With caching disabled no downloaded file can be confirmed, so every downloaded
                // entry in the list gets reset.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null)
                {
                    // Get the current audio item, if it belongs to this playlist
                    boolean hasCurrent = list.isSamePlaylist(playerService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() takes the place
                    // of the current item so no track matches it.
                    AudioItem currentItem = hasCurrent ? playerService.getCurrentItem() : AudioItem.empty();

                    changed = false;
                    AudioItem item;
                    int count = list.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        item = list.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String path = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(path))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(path);

                            // A downloaded entry is kept only when caching is on, it has a file
                            // name, and that file exists at the cache's path; otherwise it is
                            // marked not downloaded.
                            if (cacheItem.downloaded)
                            {
                                // Confirm that the downloaded file is present.
                                boolean fileConfirmed = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileConfirmed)
                                {
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                            else
                            {
                                // An entry in DOWNLOADED state but not flagged as downloaded is
                                // flagged when its file exists and reset to NONE when it does not.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Confirm that the downloaded file is present.
                                    boolean fileConfirmed = cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (fileConfirmed)
                                    {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    }
                                    else
                                    {
                                        // If the file is not present, reset download status.
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued entries for downloadable tracks that
                            // are not live streams are sent to download.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // Items no longer playing are marked stopped
                                if (!hasCurrent || !isCurrentItem)
                                {
                                    // A PLAYING or STREAMING mark on a track that is not the
                                    // service's current one becomes STOPPED.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays,
                        // chosen by isStreaming, or PAUSED while paused; a stopped service leaves
                        // its mark as it is.
                        if (hasCurrent && isCurrentItem)
                        {
                            // Set state to PLAYING, STREAMING or PAUSED
                            if (playerService.isPlaying())
                            {
                                if (playerService.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (playerService.isPaused())
                            {
                                activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Only verify the downloaded files.
                    changed = false;
                    // Without a service only file presence is checked, and play marks are left
                    // untouched.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = list.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String path = item.uri;
                        if (activity.audioCacheService.containsItem(path))
                        {
                            cacheItem = activity.audioCacheService.getCacheItem(path);

                            if (cacheItem.downloaded)
                            {
                                // Confirm that the downloaded file is present.
                                boolean fileConfirmed = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileConfirmed)
                                {
                                    // If the file is not present, mark this item as not downloaded.
                                    activity.audioCacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Confirm that the downloaded file is present.
                                boolean fileConfirmed = cacheEnabled && activity.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileConfirmed)
                                {
                                    activity.audioCacheService.setDownloaded(path, true);
                                }
                                else
                                {
                                    // If the file is not present, mark this item as not downloaded.
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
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
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task, an unchanged cache or a missing list skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Scrolls to the row saved under listIndex in the activity's own preferences, 0 when none was
     * saved.
     */
    private void restoreListPosition()
    {
        int index = -1;

        android.content.SharedPreferences prefs = this.getPreferences(0);
        if (prefs == null)
        {
            return;
        }

        index = prefs.getInt("listIndex", 0);

        if (layoutManager != null)
        {
            layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, plus the playlist's
     * playback state name and current index when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1)
        {
            index = 0;
        }

        android.content.SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", index);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }
    
    /**
     * True only with a connected service whose playlist isSamePlaylist as this screen's; most UI
     * updates and all playback broadcasts are gated on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M write-settings access needs no runtime grant, so true is returned; from M
     * on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Assumes telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only, removed or absent storage gives false.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean isExternalStorageMounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            isExternalStorageMounted = true;
        }
        return isExternalStorageMounted;
    }

    /**
     * With a refresh item the spinner starts now and refreshing stays false; without one,
     * refreshing is set so onCreateOptionsMenu starts it when the item appears.
     */
    private void startRefreshing()
    {
        boolean startFlag = false;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else
        {
            startFlag = true;
        }
        refreshing = startFlag;
    }

    /**
     * Collapses the refresh action view when it exists and always clears the pending flag.
     */
    private void stopRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that it is not a live
     * stream and, for ringtones only, telephony, each failure with its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int ringtoneManagerType)
    {
        if (!isExternalStorageMounted())
        {
            CharSequence label = getRingtoneLabel(ringtoneManagerType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, label), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    CharSequence label = getRingtoneLabel(ringtoneManagerType);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label), Toast.LENGTH_LONG).show();
                }
                else
                {
                    boolean hasTelephony = hasTelephony();

                    // A ringtone needs telephony; notification and alarm sounds do not.
                    if (!hasTelephony && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
                        this.startService(intent);
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the time view up on first use and writes the text when it exists.
     */
    private void setTimeText(String sResult)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(sResult);
        }
    }
    
    // Starts the given track in the audio service, binding to it if needed.
    private void playTrack(int newIndex)
    {
        // The index is set on the playlist even when no service is connected, so the selection
        // stands until play is pressed.
        if (playlist != null)
        {
            playlist.setCurrentIndex(newIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter; without an adapter, an item or a service nothing is
        // sent.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(newIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", newIndex);
            this.startService(intent);

            // Clearing titleView makes the next updateUi write the new now-playing text.
            titleView = null;
            // If the service is not bound yet, the play intent doubles as the binding intent and
            // onServiceConnected refreshes the UI; otherwise updateUi does so now.
            if (!serviceBound)
            {
                serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.updateUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the broadcast handlers compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing unless this screen's playlist is active. With a track it shows the position,
     * 0:00 when the service reports -1, and starts the one-second ticker while playing; the play
     * and pause buttons are set either way.
     */
    private void updateUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String sResult = position != -1 ? TimeFormat.format(position) : "0:00";
                setTimeText(sResult);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single pending tick when updateUi runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Adjust the buttons before leaving
            updateControls(audioService.isPlaying());
        }
    }

    // Saves the current playlist through the playlist manager.
    private void savePlaylistFile()
    {
        // The manager takes the playlist from its static current slot, so the slot is filled
        // before the SAVE intent is sent.
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.action.SAVE", null, this, Radio165180_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio165180_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Re-posts itself every 1000 ms while the service is playing, on the seek bar when there is
     * one and on the time view otherwise; once playback stops the chain ends after one more
     * update. A position of -1 shows 0:00.
     */
    private Runnable progressTicker = new Runnable()
    {

        @Override
        public void run()
        {
            // runs every second while playing
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String sResult = TimeFormat.format(position);
                        setTimeText(sResult);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        String sResult = "0:00";

                        setTimeText(sResult);
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String sResult = TimeFormat.format(position);
                        setTimeText(sResult);
                    }
                    else
                    {
                        String sResult = "0:00";
                        setTimeText(sResult);
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Turns the manager's replies into screen state: a loaded or expanded playlist replaces the
     * current one, is reconciled with the service and shown; not loaded starts an expansion; an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean isLoaded = true;
                // Computed before the swap: true when a service exists and either has no playlist
                // or holds one matching the old playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isLoaded = false;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Shuffle is read before the swap so the old playlist's mode carries over, while
                // repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Radio165180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    // The loaded list is written back at once with the carried-over modes.
                    savePlaylistFile();
        
                    if (isLoaded)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateUi();
                    // Map the stored paused state to the blinker
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist; expand it instead
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isExpanded = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isExpanded = false;
                }
                
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                
                Playlist loadedPlaylist = Radio165180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshList();
                    
                    if (isExpanded)
                    {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }
                
                // The spinner stops after any EXPANDED broadcast, even when the manager had no
                // playlist to hand over.
                stopRefreshing();
            }
            else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev335074.app379109.Radio165180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusIntent = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (statusIntent != null)
                {
                    // The status extra must be exactly a PlaylistStatus name; only ERROR_EXPANDING
                    // causes any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusIntent);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            // If expansion fails, stop refreshing.
                            stopRefreshing();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }

    };

    /**
     * Carries the service's current track and playback state into a new copy of its playlist, then
     * gives the service the new copy. Both callers assign the field first, so playlist and
     * newPlaylist are the same object here. If the service holds a different playlist altogether,
     * it is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Carry the current track and playback state over to the new playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!oldPlaylist.isEqualTo(playlist))
                {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int oldIndex = oldPlaylist.getCurrentIndex();
                    // The index is re-found when the old one is -1 or no longer points at the
                    // service's current item: first by item, then by uri, giving -1 when neither
                    // matches.
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            oldIndex = newPlaylist.indexOf(currentAudioItem);
                            if (oldIndex == -1)
                            {
                                oldIndex = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            oldIndex = -1;
                        }
                    }
                    // An index outside the new list leaves its current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex))
                    {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                // The service's state is copied even when the playlists are equal and no index
                // work was needed.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Show a toast.
    private void showMessage(String message)
    {
        // One toast is reused, so a new message replaces the text of the one shown rather than
        // queueing another.
        if (message != null && message.length() > 0)
        {
            int duration = Toast.LENGTH_SHORT;
            if (toast == null)
            {
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
