/*
 * Lists radio stream tracks and drives their playback by handing a Playlist to a bound
 * AudioService and sending it play, pause, stop, previous and next intents. Local broadcasts from
 * that service and from the playlist manager flow back into the title, time text, buttons and
 * rows. The playlist is either built at once from resource arrays or loaded and expanded by
 * Radio69196_PlaylistManager, which passes Playlist objects through a static holder instead of
 * inside intents. A bound AudioCacheService holds per-track download state, which CacheSyncTask
 * reconciles in the background. Bindings and receivers are made in onStart and released in onStop.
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
import java.util.HashMap;

/**
 * Shows a list of radio stream tracks and controls their playback through AudioService.
 */
public class Radio69196
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.AdapterContextListener
{
    private static boolean flagEnabled = true;
    /**
     * Static helper shared by all instances of this screen; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Key given to every PlaylistExpander built here, both for the list built from resources in
     * onCreate and for expansion requests, so both paths produce lists under the same key.
     */
    private static final String KEY = "Radio69196/radio_playlist_4";
    /**
     * File name the playlist manager is given for every load, save and expand request, and for the
     * load intent attached to download-and-play.
     */
    private static final String FILENAME = "Radio69196_playlist.json";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. This is computed in int arithmetic, which
     * stays well under Integer.MAX_VALUE, and then widened to long. It is sent as the
     * MAX_AGE_MILLISECS extra of load requests; onCreate sends 0 instead while track info is
     * involved.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * View showing track info.
     */
    static final int DIALOG_TRACK_VIEW = 2;

    /**
     * Progress dialog shown while waiting for track info results.
     */
    static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * -1 means not yet resolved. onCreate replaces it with ColorResolver.resolve(this), and the
     * share fallback passes it back to ColorResolver.
     */
    int defaultColor = -1;
    /**
     * Last swatch colour other than -1 received by onToolbarSwatchReady, used as the background of
     * the music controls layout.
     */
    private int toolbarColor;
    /**
     * Colour used to tint the play, pause and stop icons and to colour the title and time text.
     * applyToolbarColors overwrites this starting value with either its argument or the toolbar
     * theme's primary colour.
     */
    private int toolbarColorValue = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarColors from toolbarColorValue through the toolbar theme's secondary
     * colour. It starts out equal to toolbarColorValue.
     */
    private int toolbarTextColor = 0xDFFFFFFF;

    // Broadcasts.
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and sets the field back to null, so registrations
     * do not pile up across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set in onCreate before anything registers. All three receivers go through this local
     * manager, so they hear only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // UI elements.
    private TextView titleView;
    /**
     * Last text given to setTitleText, kept even when the view is absent. It is saved as
     * "StatusText", and the Stopped handlers compare it with the no_track string to decide whether
     * the title should be cleared.
     */
    private String statusText;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Holds a PlaylistAdapter that refreshList creates the first time it runs. playTrack and the
     * receivers read the adapter back and skip their row work while it is still null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private View trackInfoView;
    /**
     * True while the track-info dialog is meant to be on screen. Its OK button and cancel clear
     * it; it is saved across recreation, and onPrepareDialog checks it before filling the view.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState captures it, onPrepareDialog
     * restores it, and it is reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The track* strings hold what the info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and a null or empty value
     * hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu choice until the
     * lookup ends or is cancelled, and it is saved so the progress dialog can start again after
     * rotation.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, if any; only one is kept. Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a stream URI by isNewTrackHtml. It is volatile so that a write made on one
     * thread is seen by reads on another, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Reused by showToast, so a new message replaces the text of the same toast.
     */
    private Toast toast = null;

    // For pending actions when permissions are requested.
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, remembers which save action (1 ringtone, 2
     * notification, 3 alarm) and which row index are waiting for a permission answer. -1 in either
     * field means nothing is pending, and both are reset after every outcome.
     */
    private int pendingPermissionCode = -1;

    /**
     * The list this screen shows. After onServiceConnected adopts the service's list, both sides
     * refer to one object, so field changes such as shuffleMode reach both.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays describe a playlist the manager has to expand. It decides
     * whether onRestart reloads the list and whether onStop saves it.
     */
    private boolean playlistExpandable;

    // Whether to autoplay the first item in the list.
    private boolean autoPlayPending;

    // Track which should be autoplayed.
    private int autoPlayTrack = -1;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainedInstance;

    /**
     * Replaced by the value from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Set when the refresh progress should be shown once the menu item is available.
    private boolean progressRequested;

    // Set when options menu contains refresh action.
    private boolean refreshNeeded;

    /**
     * These flags are only assigned here, so their declared values decide which entries
     * onCreateTrackMenu adds and which of them onContextItemSelected acts on. shareActionVisible
     * decides whether the share action stays in the toolbar.
     */
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // Player service objects.
    private AudioService audioService;
    /**
     * Set when the cache connection arrives. While it is null, most cache actions in the context
     * menu fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Background reconciliation, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    private AsyncLoadTask pendingTask;

    // True while bound to the player service.
    private boolean serviceBound = false;

    // True once a bind request has been made.
    private boolean serviceBindRequested = false;

    /**
     * Set to true in onStart as soon as bindService is called, before the connection arrives, so
     * onStop also unbinds a bind that is still in flight.
     */
    private boolean cacheBound;

    // Toggles visibility of the time view while blinking.
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted to
     * it run there. The info callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /**
     * BlinkController runs this runnable. Each run applies blinkVisible to the time view and then
     * flips it, so successive runs alternate between visible and invisible; stopBlinking restores
     * visibility afterwards.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once a second while it plays. Each run shows the position,
     * or 0:00 for -1, and reposts itself only while isPlaying() is true, so the chain ends by
     * itself once playback pauses or stops.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 is treated as "no position" and resets the display instead of being
                    // formatted.
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // Reset UI.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Reposting stops once the service is not playing, so a paused track keeps its
                    // last position on screen.
                    if (audioService.isPlaying())
                    {
                        // Reposted on whichever view exists; syncPlayerState and onStop remove the
                        // callbacks posted on the time view.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        setTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        // Reset UI.
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection to AudioService. On connect it shows the service state, settles which Playlist
     * object both sides use, and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through serviceRef. The null checks further down
            // cover the case where no service comes back from it.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Update player display with what the service is playing.
            syncPlayerState();

            // A service that is paused on this list makes the time text blink, just as the Paused
            // broadcast would.
            if (audioService != null && isPlayingCurrent()
                && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // There are three cases. A service with no list, or an empty one, is given this
                // list. A service holding the same list keeps its instance, which this screen
                // adopts along with the adapter. A service on a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Service has no playlist or an empty playlist. We'll give it the current
                    // one.
                    audioService.setPlaylist(playlist);
                    // 3 is the same player type value that the start intents carry in the
                    // PLAYER_TYPE extra. Autostart is switched off each time this screen hands
                    // over a list.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Service has our current list. Use it.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter =
                        (PlaylistAdapter)recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Playback may start only when the service is stopped, or paused on another list.
                // Example: a service paused on this very list gives false, so a track the user
                // paused is not restarted and the autoplay request is dropped.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // autoPlayTrack, which comes from the launch intent, wins over autoPlayPending.
                // Both are cleared even when canStart is false, so autoplay is tried at most once
                // per creation.
                if (autoPlayTrack >= 0)
                {
                    // Auto-play track at specific index. This overrides autoPlayPending.
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag drops; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Once bound, the cache service selects its data file and merges this screen's own
            // cache file into it; the row states are then updated.
            audioCacheService =
                (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio69196_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio69196.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Marks the cache as unbound so the next onStart binds it again; audioCacheService
            // keeps its reference.
            cacheBound = false;
            pendingTask = null;
        }
    };

    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio69196_PlaylistManager to expand the playlist from the resource arrays and save the
     * result. PlaylistManagerReceiver adopts the list on PLAYLIST_EXPANDED and hides the spinner
     * shown here; on an ERROR broadcast with status ERROR_EXPANDING it only hides the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio69196_PlaylistManager.class);

        // The template carries the key, the shuffle mode from preferences, repeat OFF and the
        // class name as id. These are the same settings the resource-built list gets in onCreate.
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.key = KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        // Stored here so the Intent doesn't get overfilled.
        Radio69196_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays (files, titles, descriptions, types) are passed by id rather
        // than by content, together with the file name and a flag asking for a save after
        // expanding.
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio69196_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio69196_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio69196_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio69196_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner now, or defers it through progressRequested until the menu
        // item exists.
        showRefreshAction();
    }

    /**
     * Sends a LOAD request for FILENAME carrying maxAgeMillis. Callers pass
     * PLAYLIST_MAX_AGE_MILLIS or 0. PlaylistManagerReceiver adopts the list on PLAYLIST_LOADED and
     * falls back to expandPlaylist on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.action.LOAD",
            null, this, Radio69196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
            FILENAME);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds share text for one item and formats it into the listening_to string. Example: title
     * "Song", no album, artist "Ann", year "1999" and a remote item with URI "u" give "Song (Ann,
     * 1999) u". A null item leaves the argument empty.
     */
    private String buildNowPlayingText(AudioItem metaItem)
    {
        String nowPlaying = "";

        if (metaItem != null)
        {
            String title = metaItem.title;

            if (title != null && title.length() > 0)
            {
                String album = metaItem.album;
                String artist = metaItem.artist;
                String year = metaItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the non-empty parts appear, joined by ", " in the order album, artist,
                // year. When all three are empty, no brackets are added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Title (Album, Artist, Year)
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            title += artist;

                            if (hasYear)
                            {
                                title += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                // Remote items append their URI after a space, so the shared text also tells where
                // the item comes from.
                if (metaItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        // Space before URL.
                        title += " ";
                    }

                    title += metaItem.uri;
                }

                nowPlaying = title;
            }
            else
            {
                // Without a title the URI alone is used; when that is empty too, the argument
                // stays "".
                String uri = metaItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = metaItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Used when the app may not yet write system settings. It records the action and row, asks for
     * confirmation, and then opens the system page for this package with request code 50, where
     * onActivityResult picks up.
     */
    private void requestSettingsPermission(int actionType, int index)
    {
        pendingPermissionType = actionType;
        pendingPermissionCode = index;

        // Show rationale and request permission.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // A single listener serves both buttons, so which decides. Any answer other
                    // than OK drops the pending action.
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Launch Settings activity where the user will have to grant
                            // authority.
                            Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                            // Request code 50 is matched in onActivityResult, which asks
                            // canWriteSettings again instead of trusting the result code.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                // Dismissing the dialog with back or an outside touch counts as a refusal.
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionCode = -1;
                }
            });
    }

    /**
     * Below Android M there is no runtime grant for writing system settings, so writing is treated
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Second stage of setting a sound, which needs WRITE_EXTERNAL_STORAGE. If that is already
     * granted, setAudioAs runs at once. Otherwise a runtime request is made with the action type
     * as its request code, and onRequestPermissionsResult finishes the job.
     */
    private void saveAudioWithPermission(final int actionType, final int index)
    {
        // Stored before the check because the rationale dialog and the permission request answer
        // later, through callbacks that only see these fields.
        pendingPermissionType = actionType;
        pendingPermissionCode = index;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
            != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale is due, an extra confirmation comes before the
            // system prompt; refusing it clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user asynchronously, then request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingPermissionType, which equals
                                    // actionType here, so onRequestPermissionsResult can switch on
                                    // it.
                                    ActivityCompat.requestPermissions(Radio69196.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    actionType);
            }
        }
        else
        {
            // Permission has already been granted
            switch (actionType)
            {
                case 1:
                    // Ringtone.
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    // Notification.
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    // Alarm.
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared on the immediate path too, so a later settings result cannot repeat the
            // action.
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the action types used by saveAudioWithPermission. Each maps to
     * the ringtone, notification or alarm type and uses the stored row index. A refused or
     * cancelled request, which has an empty result array, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAs(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                // Request codes not issued here go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
            }
        }

        // Reset for every request code, including those handled by the base class.
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Applies a repeat mode to the service and to this list, and stores its name under
     * REPEAT_MODE. A null or empty action means no toast: menu choices pass null, indicator taps
     * pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String action)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to storage synchronously on this thread, unlike apply, which
                // writes in the background.
                editor.commit();
            }
        }

        if (action != null && action.length() > 0)
        {
            showToast(action);
        }
    }

    /**
     * Shuffle is set as a field on this list and on the service's list, which may be the same
     * object. The choice is stored under PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String action)
    {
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

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (action != null && action.length() > 0)
        {
            showToast(action);
        }
    }

    /**
     * The same listener goes to both buttons, so callers tell them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Radio69196.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Swaps play and pause: pause shows only when isPlaying is true and the service plays this
     * list; otherwise play shows. Each view is looked up while its field is still null.
     */
    private void updateControls(final boolean isPlaying)
    {
        final boolean isAudioActive = isPlaying && isPlayingCurrent();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isAudioActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isAudioActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service maps that name to.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * A null string never counts as new; any other string is new unless it equals lastBadHtml.
     */
    private boolean isNewTrackHtml(final String html)
    {
        boolean isNew = html != null
            && !html.equals(lastBadHtml);

        return isNew;
    }

    /**
     * Moves the service's playlist position over to the given playlist and hands it to the
     * service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new list. When the service has no playlist, the
        // new list is handed over as it is.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                // Nothing is carried over when the service already holds an equal list. When it
                // holds a list that is not the same playlist, the method returns without handing
                // anything over.
                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carries the position over. The service's index is kept when the item at that
                    // index matches the service's current item; otherwise the current item is
                    // looked up in the new list, first as an item and then by URI. Example: with
                    // index -1 and the current item found at position 6 of the reloaded list, the
                    // index becomes 6.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that fails isValidIndex, such as -1 when nothing was found, leaves
                    // the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied whenever the service had a list, including an equal
                // one.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 means "take the toolbar theme's primary colour". If the theme attribute does
     * not resolve, the previous toolbarColorValue is kept. Any other value becomes
     * toolbarColorValue directly.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(
                this, R.attr.toolbar_theme);

            if (themeResId != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(
                    ThemeUtils.getThemedContext(this, themeResId));
                toolbarColorValue = textColor;
            }
        }
        else
        {
            toolbarColorValue = textColor;
        }

        // toolbarTextColor starts from the chosen colour and is replaced by the theme's secondary
        // colour for it when the toolbar theme exists.
        toolbarTextColor = toolbarColorValue;

        int themeResId = ThemeUtils.getThemeResId(
            this, R.attr.toolbar_theme);

        if (themeResId != 0)
        {
            toolbarTextColor = ThemeUtils.getSecondaryColor(
                ThemeUtils.getThemedContext(this, themeResId), toolbarColorValue);
        }

        // The icons and texts all get toolbarColorValue; SRC_IN keeps each icon's shape and
        // replaces its colour.
        ImageView playView = findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(toolbarColorValue);
        }

        TextView timeView = findViewById(R.id.time_current);

        if (timeView != null)
        {
            timeView.setTextColor(toolbarColorValue);
        }

        ImageView stopView = findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each check that fails shows a long toast and stops, in this order: storage mounted, a
     * playlist, a valid row, not a live stream, and for ringtones a phone. After that,
     * SetRingtoneService is started with the item, the list's folder and the type.
     */
    private void setAudioAs(int position, int type)
    {
        if (!isStorageMounted())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();

            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();

            return;
        }

        AudioItem item = playlist.isValidIndex(position)
            ? playlist.getItem(position)
            : null;

        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();

            return;
        }

        if (item.type.isLiveStream())
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();

            return;
        }

        // Only ringtones need telephony; notification and alarm sounds are allowed on devices
        // without a phone.
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER",
            playlist.folder);
        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks the view up on first use and does nothing while the layout lacks it.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current. If the adapter has an item at that position and the service is
     * known, it hands the list over and sends a play intent with TRACK_INDEX; when the service is
     * not yet bound, the same intent is also used to bind.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter, so before refreshList has set one nothing plays,
        // although the list's index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            // Tell service where to start.
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX",
                position);

            startService(intent);

            // Clearing the cached view makes the next syncPlayerState rewrite the title, because
            // it sets the title only while titleView is null.
            titleView = null;

            // An unbound service gets a bind request, and its connection syncs the display; a
            // bound service is synced right away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlayerState();
            }
        }
    }

    /**
     * Saves the text even without a view, so it survives in the bundle and in the Stopped checks.
     */
    private void setTitleText(String text)
    {
        this.statusText = text;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value. Callers in this class pass only the three constants handled here.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Binds the playlist to the list, creating the adapter on the first call, restores the saved
     * scroll position, and then runs any pending autoplay under the same rule as the service
     * connection.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio69196));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // While the service is not yet known this block is skipped, and the autoplay flags stay
        // set for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // This reads as stopped || (paused && other list), because && binds tighter than
                // ||.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch, whether or not playback started.
            autoPlayPending = false;
        }
    }

    /**
     * A private preferences file with a fixed name, separate from the per-activity getPreferences
     * file that holds the scroll and playback state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * The shuffle mode comes from the stored PLAYLIST_MODE name, then this list, then the service,
     * and finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode =
            storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

        // valueOf never returns null, so this branch runs only when nothing was stored.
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

    /**
     * Scrolls to the index saved by savePlaybackState, or to the top when none was saved.
     */
    private void restoreScroll()
    {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int trackOffset = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(trackOffset);
            }
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Only completely visible rows count; when there are none (NO_POSITION), 0 is saved.
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPosition == RecyclerView.NO_POSITION)
            {
                firstPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstPosition);

                    // Save playback state.
                    if (playlist != null)
                    {
                        // playerState and currentTrack are written next to the scroll index only
                        // when a list exists.
                        editor.putString("playerState",
                            playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Stops blinking and forces the time view visible, so it is not left hidden by an odd number
     * of toggles. It does nothing until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Check whether current service is playing our playlist.
     *
     * @return true if playlist is same as service's playlist.
     */
    private boolean isPlayingCurrent()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the seek bar and the time text back to zero, looking the seek bar up again if onStop
     * dropped it.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as available; only an explicit PHONE_TYPE_NONE makes this
     * false.
     */
    private boolean isPhoneAvailable()
    {
        // Devices without telephony report no phone type.
        TelephonyManager manager = (TelephonyManager)getSystemService(
            Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means external storage is present with read and write access, which setAudioAs
     * requires before a sound can be set.
     */
    private static boolean isStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Expands the refresh item's action view as a spinner. If the menu is not built yet,
     * progressRequested stays true and onCreateOptionsMenu calls this again.
     */
    private void showRefreshAction()
    {
        progressRequested = true;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        }
    }

    /**
     * Also clears any deferred request, so a later menu rebuild does not show the spinner.
     */
    private void hideRefreshAction()
    {
        progressRequested = false;

        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
    }

    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }

    /**
     * Set player display and controls to the state supplied by the player service.
     */
    private void syncPlayerState()
    {
        // Runs only when the service plays this list, so playback from another screen never shows
        // up here.
        if (audioService != null && isPlayingCurrent())
        {
            if (audioService.hasTrack())
            {
                // The title is written only while titleView is null, which is after playTrack or
                // onStop cleared it. Later title changes arrive through the
                // NOW_PLAYING_TEXT_CHANGED broadcast.
                if (titleView == null)
                {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Show progress.
                int position = audioService.getPosition();
                String timeString = position != -1
                    ? TimeFormat.format(position) : "0:00";
                setTimeText(timeString);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single polling chain, even when this runs
                    // many times in a row.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            // Update buttons.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list over through the manager's static holder and asks it to save under
     * FILENAME.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.action.SAVE", null,
            this, Radio69196_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", FILENAME);
        Radio69196_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69196");
    }

    /**
     * Each entry's group id encodes the action and its item id the row position;
     * onContextItemSelected decodes both. Nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            String title = item.title;
            menu.setHeaderTitle(title);

            // Track info is offered only when the row has an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also needs a phone, matching the check in setAudioAs.
        if (ringtoneAllowed && isPhoneAvailable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio69196_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only code 50, from the write-settings page, is handled here. The result code is ignored and
     * canWriteSettings is asked again; a pending action then continues with the storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Has permission, we're set.
                if (pendingPermissionType != -1
                    && pendingPermissionCode != -1)
                {
                    saveAudioWithPermission(pendingPermissionType,
                        pendingPermissionCode);
                }
            }
            else
            {
                // The user didn't grant authority.
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Playback changes are
     * sent to the service as intents rather than direct calls.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();

        switch (viewId)
        {
            case R.id.indicator_shuffle:

                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list or no mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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
                break;

            // Play hands this list to the service every time, so it also takes the service over
            // from any other list.
            case R.id.play:
                // Handled by service.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                    // Resumes from the list's current index, or from index 0 when there is no
                    // list.
                    int trackIndex = playlist != null
                        ? playlist.getCurrentIndex() : 0;

                    // Tell service where to start.
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio69196");
                }
                break;

            // Pause and stop are sent whichever list the service is playing.
            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // With the service on this list, previous and next go through the service. Otherwise
            // only the local current index moves and all rows are redrawn.
            case R.id.prev:
                if (isPlayingCurrent())
                {
                    Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrent())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * The item id is the row position and the group id the action. Groups 1 to 3 go through the
     * two-stage permission flow before setAudioAs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // -1 ids come from menus not built by onCreateTrackMenu.
        if (position == -1)
        {
            // Not a playlist item.
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // The write-settings check comes first. Without that grant the user is sent to the
            // settings page, and the storage step follows from onActivityResult.
            case 1:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveAudioWithPermission(1, position);
                    }
                    else
                    {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveAudioWithPermission(2, position);
                    }
                    else
                    {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        saveAudioWithPermission(3, position);
                    }
                    else
                    {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem metaItem = playlist.getItem(position);

                        if (metaItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(metaItem);

                            // An empty text falls back to listening_to, formatted with
                            // ColorResolver's value for defaultColor.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(
                                    R.string.listening_to,
                                    ColorResolver.resolve(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog; onPrepareDialog then starts the
            // lookup for pendingItem.
            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem metaItem = playlist.getItem(position);

                    if (metaItem != null)
                    {
                        pendingItem = metaItem;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;

            // Download then play: a play intent for this row is wrapped in a PendingIntent and
            // given to the cache download. This happens directly when the cache service is bound,
            // or through a DOWNLOAD intent with AUTOPLAY otherwise. Live streams and
            // non-downloadable items are skipped.
            case 11:
                // Download and play.
                if (playlist != null)
                {
                    AudioItem metaItem = playlist.getItem(position);

                    if (metaItem != null && metaItem.isDownloadable() && !metaItem.type.isLiveStream())
                    {
                        // Fresh request codes keep these PendingIntents from matching earlier
                        // ones, since extras are not part of PendingIntent matching.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = metaItem.title;

                        Intent intent = new Intent(
                            "com.mivorio.dev335074.app379109.audio.action.PLAY",
                            null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                        {
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio69196_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                        }

                        // A PendingIntent for the manager's load request, built from FILENAME,
                        // travels along with the play intent.
                        Intent loadIntent = Radio69196_PlaylistManager.createLoadIntent(this, FILENAME);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode,
                            intent, 0);

                        // A null PendingIntent ends the action with an error toast.
                        if (playPending == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            break;
                        }

                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(metaItem.uri, false, true,
                                playPending);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI",
                                metaItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY",
                                true);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT",
                                playPending);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69196");
                    }
                }
                break;

            // Download only, with the same eligibility as download-and-play and the same fallback
            // to a DOWNLOAD intent, here without autoplay.
            case 12:
                // Download.
                if (playlist != null)
                {
                    AudioItem metaItem = playlist.getItem(position);

                    if (metaItem != null && metaItem.isDownloadable() && !metaItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(metaItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI",
                                metaItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY",
                                false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                // Cancel.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem metaItem = playlist.getItem(position);

                    if (metaItem != null)
                    {
                        audioCacheService.cancelDownload(metaItem.uri);
                    }
                }
                break;

            // Both ids play the row, the same way a tap does.
            case 14:
            case 15:
                // Play.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69196");
                break;

            // Pause and stop act only when the service plays this list and this row is its current
            // one; otherwise they do nothing.
            case 16:
                // Pause.
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (!isSameList || !playlist.isCurrentIndex(position))
                    {
                        // Not playing.
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null)
                {
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (!isSameList || !playlist.isCurrentIndex(position))
                    {
                        // Not playing.
                        break;
                    }

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset stops playback if this row is current and sets its stored progress in the
            // cache to zero. Rows are redrawn only when something was reset. Without a cache
            // service, a row that is not current is left alone.
            case 18:
                // Reset.
                if (audioService != null && playlist != null)
                {
                    boolean reset = false;
                    boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (isSameList && playlist.isCurrentIndex(position))
                    {
                        // Playing.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        reset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Set progress to 0.
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        reset = true;
                    }

                    if (reset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or otherwise to an intent with the DELETE
            // action.
            case 19:
                // Delete.
                if (playlist != null)
                {
                    AudioItem metaItem = playlist.getItem(position);

                    if (metaItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(metaItem.uri);
                        }
                        else
                        {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI",
                                metaItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores track-info and menu state from the bundle, and
     * decides about autoplay. It then gets the playlist: by a load request when it is expandable,
     * directly from the resource arrays otherwise, or not at all while the manager is already
     * busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69196_activity_title);

        ViewStub castStub = findViewById(R.id.music_controls);

        if (castStub != null)
        {
            castStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with its own id from radio_controls instead of giving
            // it the stub's id.
            castStub.setInflatedId(View.NO_ID);
            View stubView = castStub.inflate();

            if (stubView == null)
            {
                // Hide view if inflation failed.
                castStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an unresolved colour, which is resolved here once.
        if (defaultColor == -1)
        {
            defaultColor = ColorResolver.resolve(this);
        }

        // Set when track info was showing or being fetched before recreation.
        boolean trackInfoPending;

        // Restores what onSaveInstanceState stored; the keys here must stay identical to the keys
        // used there.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved pending item means a lookup was in progress, which also counts as track info
            // pending.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }

            // Restore track info.
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Reapplied only when a status text was saved.
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Get Intent object. Auto-play if requested.
        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // -1, used when the extra is absent, means no specific track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // The first track autoplays only on a fresh launch that did not come from the
        // notification; recreation keeps whatever is playing.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, no new request is sent from here; the
        // receivers registered in onStart handle its broadcasts.
        if (!Radio69196_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio69196_track_types,
                R.array.Radio69196_track_files);

            if (playlistExpandable)
            {
                refreshNeeded = true;

                // Reload at once while track info is showing; otherwise allow a cached playlist.
                loadPlaylist(!showingTrackInfo && !trackInfoPending
                    ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            }
            else
            {
                // Create using classic playlist build.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);

                // The key is set before fromResources, and the expander it returns replaces this
                // one.
                expander.key = KEY;

                expander = expander.fromResources(this,
                    R.array.Radio69196_track_files,
                    R.array.Radio69196_track_titles,
                    R.array.Radio69196_track_descriptions,
                    R.array.Radio69196_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();

                // Built synchronously, so refreshList can bind it at once.
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // After recreation these flags come from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio69196_track_types,
                    R.array.Radio69196_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio69196_PlaylistManager.isExpanding(this))
            {
                // Show refresh spinner.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
            (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final WindowManager windowManager =
            (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the colour from the toolbar theme; onToolbarSwatchReady may apply another one
        // later.
        applyToolbarColors(-1);
    }

    /**
     * These are activity-managed dialogs: each id is created once, reused by later showDialog
     * calls, and filled in onPrepareDialog. removeDialog drops the cached instance.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            // The view is kept in trackInfoView because onPrepareDialog and onSaveInstanceState
            // look up its children.
            case DIALOG_TRACK_VIEW:
                // Stash layout view so we can populate it once shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

                // Closing the dialog by OK or by cancel clears showingTrackInfo, so it is not
                // shown again after rotation.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i)
                    {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;

            case DIALOG_TRACK_PROGRESS:
                // Shown while waiting for track info.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancelling stops the info task.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Acts only while a task exists. removeDialog makes the next request build
                        // a new progress dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio69196.this.removeDialog(DIALOG_TRACK_PROGRESS);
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

    /**
     * Builds the options menu. The share action is pinned to the toolbar with its icon when
     * shareActionVisible is set. The refresh item is kept only when refreshNeeded is set, and a
     * spinner requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater =
            getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRequested)
            {
                showRefreshAction();
            }
        }
        else
        {
            // refreshItem is null whenever there is no refresh action, and showRefreshAction then
            // only records the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the ad into contentAdLayout after the base class has handled the delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a running info lookup and drops the references to the pending item and the service.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A handled value of true keeps the base class from seeing the item; false passes it on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreScroll can bring the
                // refreshed list back to it.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio69196");

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                // Share text comes from the service when it has a track: its now-playing text,
                // unless that is the no_track string, followed by the URI for remote items.
                // Otherwise it comes from this list's current item. Example: now-playing text
                // "Song" and remote URI "u" give listening_to("Song") followed by " u".
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                        && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying =
                            getString(R.string.listening_to, title);
                    }

                    AudioItem metaItem = audioService.getCurrentItem();

                    if (metaItem != null && metaItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            // Space before URL.
                            nowPlaying += " ";
                        }

                        nowPlaying += metaItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem metaItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(metaItem);
                }

                // With no text found, listening_to is formatted with ColorResolver's value for
                // defaultColor.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to,
                        ColorResolver.resolve(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll and playback state are written on every pause, so restoreScroll finds a recent value.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save state to restore on resume.
        savePlaybackState();

        // Clears the mark set by onRetainCustomNonConfigurationInstance.
        retainedInstance = false;
    }

    /**
     * Runs before each showDialog display. The info view is refilled from the track* fields, and
     * the progress dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Populate the dialog whenever showDialog is called.
        if (id == DIALOG_TRACK_VIEW)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    // A missing title shows the track_has_no_title text instead of an empty line.
                    String title = trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title);

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream status, description) shows
                // its heading, divider and text only when its value is non-empty, and hides all
                // three otherwise.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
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

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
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

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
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

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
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

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has been laid out, when
                            // there is content height to scroll into.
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

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_TRACK_PROGRESS)
        {
            // Picks the lookup by the kind of item: live stream, asset, or otherwise a remote URI.
            // Every path that starts or shows something returns at once, so the fallback at the
            // end runs only when there is no item.
            final AudioItem metaItem = pendingItem;

            if (metaItem != null)
            {
                if (metaItem.type.isLiveStream())
                {
                    // A stream URI equal to lastBadHtml is not fetched again; instead,
                    // showTrackInfo gets ShoutcastInfo.empty() and shows only the title and
                    // description.
                    if (isNewTrackHtml(metaItem.uri))
                    {
                        pendingItem = metaItem;

                        // Remembers a stream whose status page failed, so it isn't fetched again.
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio69196$15(this, metaItem));
                        // infoTask holds the task so that cancelling the dialog and onDestroy can
                        // stop it.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{metaItem.uri});
                        return;
                    }

                    // Same URL, same info.
                    showTrackInfo(metaItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = metaItem;

                TrackInfoCallback listener = new Radio69196$16(this, metaItem);

                // Asset paths get the playlist folder as a prefix when it is non-empty. Example:
                // folder "radio" and URI "a.mp3" open "radio/a.mp3".
                if (metaItem.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try
                    {
                        String uri = metaItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                            ? folder + "/" + uri : uri;

                        // openFd throws IOException when the asset is missing or stored
                        // compressed; the catch then clears the lookup and posts the basic info
                        // instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            // Show the basic info we already have.
                            handler.post(new Radio69196$17(this, metaItem));
                        }

                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is looked up by its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{metaItem.uri});
                return;
            }

            if (handler != null)
            {
                // Nothing to fetch; the progress dialog is closed with a toast.
                handler.post(new Radio69196$18(this));
            }
        }
    }

    /**
     * Takes a lookup result and moves the display work onto the handler's main thread: it closes
     * the progress dialog, fills the track* fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem metaItem,
                               final ShoutcastInfo shoutcastInfo)
    {
        // Cleared first, so onSaveInstanceState stops saving the item and a late cancel finds no
        // task.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    // empty() is compared by reference; both null and that instance give the plain
                    // title and no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackTitle = metaItem.title;
                        trackShoutcast = "";
                    }
                    else
                    {
                        String newLine = System.getProperty(
                            "line.separator");

                        String station = shoutcastInfo.getSongTitle();

                        // Example: title "Morning" and song title "Song" give "Morning", two line
                        // separators, then "Song". An empty song title leaves just "Morning".
                        if (station.length() > 0)
                        {
                            trackTitle = metaItem.title + newLine
                                + newLine + station;
                        }
                        else
                        {
                            trackTitle = metaItem.title;
                        }

                        // Populate track metadata that's unique to streams.
                        String status = getString(
                            shoutcastInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);

                        // Five lines: online or offline (any status other than 0 counts as
                        // online), then current and unique listeners, peak, maximum, and bitrate.
                        trackShoutcast =
                            status + newLine +
                                getString(R.string.metadata_current_listeners,
                                    shoutcastInfo.currentListeners,
                                    shoutcastInfo.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners,
                                    shoutcastInfo.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners,
                                    shoutcastInfo.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate,
                                    shoutcastInfo.bitrate);
                    }

                    // Artist, album and year are set empty, so those sections are hidden. The
                    // description comes from the item, and the dialog opens scrolled to the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = metaItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_VIEW);

                    isNewTrackHtml(metaItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An expandable list is refreshed on return. An EXPANDED status starts another expansion and a
     * SAVED one a load with the one-day limit; any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio69196_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle instanceState)
    {
        super.onRestoreInstanceState(instanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained across a configuration change until the next onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The item is stored only while a lookup runs. The
     * scroll offset is read from the live view only while the info dialog shows; otherwise that
     * key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
        {
            // Store this so we can re-show dialog if user rotates.
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressRequested);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three receivers and syncs the display; onStop undoes each
     * of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a second bind from being issued while the first has not yet
        // connected.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound)
        {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so onStop also unbinds a bind that is still
            // pending.
            cacheBound = true;
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update player display.
        syncPlayerState();
    }

    /**
     * Stops polling, saves an expandable list if the manager is idle, cancels the cache sync,
     * unbinds both services, unregisters the receivers and drops view references, all of which the
     * next onStart rebuilds.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Skipped while the manager is saving or expanding, so this save does not overlap its
        // work.
        if (playlistExpandable && !Radio69196_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The flags are reset whenever a bind was requested, even before the connection
        // completed. unbindService on a connection that was never bound throws
        // IllegalArgumentException.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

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

        // Null, or we'll leak.
        titleView = null;
        seekBar = null;

        // Also clears progressRequested, so a rebuilt menu does not restart the spinner.
        hideRefreshAction();
    }

    /**
     * A toolbarColor of -1 means there is no swatch colour, and then only the icon and text
     * colours change. The second argument goes to applyToolbarColors, where -1 again means the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int i)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(i);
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

    /** For the extracted track-info callbacks: the lookup is over. */
    static void resetTrackInfo(Radio69196 radio)
    {
        // Same clearing as the first two steps of showTrackInfo.
        radio.infoTask = null;
        radio.pendingItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    static void updateTrackInfoViews(Radio69196 radio)
    {
        // A new track's dialog opens at its top.
        radio.trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to prepare before the dialog shows. */
    static void prepareTrackInfoDialog(Radio69196 radio)
    {
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results and reloads the list.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        /**
         * A loaded or expanded list becomes the current one. A missing saved list starts an
         * expansion, and an expansion error only hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action))
            {
                // Decided before the field is replaced. It is true when the service has no list or
                // holds the same playlist as the one being replaced, and false while the service
                // is unknown.
                boolean isSameList = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded list always gets repeat OFF and the stored or derived shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio69196_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's position over before the list is
                    // bound and saved again.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    // A service with no list, or one still on the previous version of this list,
                    // is given the new one.
                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Display and blinking are refreshed just as they are on connection.
                    syncPlayerState();

                    if (audioService != null && isPlayingCurrent()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action))
            {
                // With no saved list to load, the list is built by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action))
            {
                // Same adoption as after loading, but without saving again and without syncing the
                // display. The spinner is hidden even when no list came back.
                boolean isSameList = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio69196_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (isSameList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Clear progress.
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.mivorio.dev335074.app379109.Radio69196.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect.
                String extra = intent.getStringExtra(
                    "com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");

                if (extra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            // Clear progress.
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the player display from player service broadcasts.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        /**
         * Every action is ignored unless the service is playing this list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrent())
            {
                // Don't update titles for a different playlist.
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws for null or
                // unknown names.
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing: a new title, the pause button, a steady time view and progress at
                    // zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Update buttons.
                        updateControls(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Reset time view.
                        setTimeText("0:00");
                        break;

                    // Stopped: progress reset and the play button. The title is cleared unless it
                    // is already the no_track text.
                    case Stopped:
                        resetProgress();

                        // Update buttons.
                        updateControls(false);
                        stopBlinking();

                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");
                        }
                        break;

                    // Playing: a full sync, which also restarts the polling chain. Paused: the
                    // play button and a blinking time view.
                    case Playing:
                        syncPlayerState();

                        // Update buttons.
                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Update buttons.
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Notify all rows - we don't have positions.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position goes to the seek bar when one exists, and always to the time text;
                // a missing extra counts as 0.
                if (seekBar != null)
                {
                    // Show position in both seek bar and text.
                    int position = intent.getIntExtra(
                        "com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else
                {
                    // Show position in text view.
                    int position = intent.getIntExtra(
                        "com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra(
                    "com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, a real status text
                // keeps the title empty even when new text arrives.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                {
                    // Keep the title cleared while stopped.
                    title = "";
                }

                setTitleText(title);
            }
            else if (!"com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; TRACK_CHANGED gets no handling here.
                String message = intent.getStringExtra(
                    "com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the player service and the
     * cached files.
     */
    final class CacheSyncTask
        extends AsyncTask<Object, Integer, Object>
    {
        /**
         * Set by the creator before execute. The task reads this activity's fields from its
         * background thread.
         */
        Radio69196 radio;

        @Override
        protected Object doInBackground(final Object... params)
        {
            // References are taken once at the start, so reassigning the activity's fields during
            // the run does not affect it.
            final Playlist list = radio.playlist;
            final AudioService playerService = radio.audioService;
            boolean changed = false;

            if (list != null && radio.audioCacheService != null)
            {
                // Cache settings are read once per run.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null)
                {
                    // When the service is on another list, AudioItem.empty() stands in as the
                    // current item. isCurrentItem is used only together with samePlaylist, which
                    // is then false.
                    boolean samePlaylist = list.isSamePlaylist(playerService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                        ? playerService.getCurrentItem()
                        : AudioItem.empty();
                    final int count = list.size();

                    // Cancellation is checked before each item, so a cancelled run stops early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            String filePath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.containsItem(filePath))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);

                                // Reconciles the downloaded flag with the file. A flagged entry
                                // loses the flag when caching is off or the file is gone. An entry
                                // in DOWNLOADED state without the flag gets it when the file
                                // exists, and otherwise drops to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(cacheEnabled && radio.cachedFileExists(cacheItem.fileName)))
                                    {
                                        radio.audioCacheService.setDownloaded(filePath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setDownloaded(filePath, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService
                                            .setStatus(filePath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading when auto-download is on.
                                // Entries still marked PLAYING or STREAMING that are not the
                                // service's current item become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isCurrentItem))
                                {
                                    radio.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the state of the item the service is on.
                            if (samePlaylist && isCurrentItem)
                            {
                                // The current item's entry follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused. A stopped service
                                // leaves it unchanged.
                                if (playerService.isPlaying())
                                {
                                    if (playerService.isStreaming())
                                    {
                                        radio.audioCacheService
                                            .setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        radio.audioCacheService
                                            .setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (playerService.isPaused())
                                {
                                    radio.audioCacheService
                                        .setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded flag is reconciled. continue skips
                    // entries that are already consistent, so changed is set only when an entry
                    // was updated.
                    final int count = list.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = list.getItem(i);

                        if (item != null)
                        {
                            String filePath = item.uri;

                            if (radio.audioCacheService.containsItem(filePath))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(filePath);

                                if (cacheItem.downloaded)
                                {
                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }

                                    radio.audioCacheService.setDownloaded(filePath, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }

                                    if (cacheEnabled && radio.cachedFileExists(cacheItem.fileName))
                                    {
                                        radio.audioCacheService.setDownloaded(filePath, true);
                                    }
                                    else
                                    {
                                        radio.audioCacheService
                                            .setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean and cast back in onPostExecute.
            return changed;
        }

        @Override
        protected void onPostExecute(final Object result)
        {
            Boolean changed = (Boolean)result;

            // Rows are redrawn only when something changed, the task was not cancelled, and the
            // list view still exists.
            if (!isCancelled() && changed && radio.recyclerView != null)
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
