/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks per-track downloads. onCreate either builds the playlist
 * straight from resource arrays or asks Radio203082_PlaylistManager to load or expand it in the
 * background. That work reports back as local broadcasts to PlaylistManagerReceiver, which
 * installs the new list through syncPlaylist and refreshAdapter. onStart binds both services and
 * registers the local receivers, and onStop saves the playlist and undoes every binding and
 * registration, so the two must stay paired. Playback changes return through AudioServiceReceiver
 * broadcasts and the one-second progressUpdater, which update the buttons, title and time. The
 * context menu leads to track-info lookups in managed dialogs, sound setting behind permission
 * prompts, sharing and cache actions.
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
 * Activity that is also its own button-click, row-click and row-context-menu listener: the
 * PlaylistAdapter built in refreshAdapter receives `this` three times and calls back into
 * onItemClick and onCreateTrackMenu, while the play, pause and stop buttons route to onClick.
 */
public class Radio203082 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.AdapterContextListener {


    /**
     * Intent extra naming a track index to start on launch; getIntExtra defaults it to -1, which
     * the autoplay logic treats as "no explicit track".
     */
    private static final String INTENT_EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Intent extra set when the screen is opened from the playback notification; when true,
     * onCreate leaves autoPlayPending false so reopening the screen does not restart playback at
     * track 0.
     */
    private static final String INTENT_FROM_NOTIFICATION = "fromNotification";
    /**
     * Created in onCreate and then dereferenced without null checks by playTrack, onClick and the
     * receivers, so none of those may run before onCreate has set it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Connection for the audio service: on connect it refreshes the UI, reconciles the service's
     * playlist with this one and consumes any pending autoplay request; on disconnect it only
     * clears serviceBound, leaving the audioService reference in place.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService; any other binder type would fail this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the title and time reflect what
            // the service was already doing when the screen reconnected.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time display back,
            // because the Paused broadcast that normally starts blinking was sent while this
            // screen was not listening.
            if (Radio203082.this.audioService != null && isPlayingThisPlaylist() && Radio203082.this.audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinkTask != null) blinkTask.start();
            }

            // The service is handed this list only when it has none or an empty one; a service
            // holding a different list keeps it, so reopening this screen does not interrupt
            // another screen's playback.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds this same list, the service's instance is
                    // adopted and given to the adapter, so both sides share one object and its
                    // current index and playback state.
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }


                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are cleared, so the start happens only once. Whichever of this
                // callback and refreshAdapter first runs with both a list and a service consumes
                // them. As in refreshAdapter, a service that is already playing is left alone.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service: on connect it opens the cache data, merges this screen's
     * index and starts a CacheSyncTask that corrects each row's cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The cache file is selected before the index is merged into it; loadAndMerge is
            // called second, so it works against the file just chosen.
            cacheService.selectFile(CACHE_FILE_NAME);
            cacheService.loadAndMerge(CACHE_INDEX_NAME);
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio203082.this;
            cacheSyncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset; cacheService itself keeps its last reference.
            cacheBound = false;
            loadTask = null;
        }
    };
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Builds the "listening to" text for an item. With a title, artist, album and year are
     * appended in parentheses, comma-separated, skipping empty ones: title "Song", artist "A", no
     * album, year "1999" gives "Song (A, 1999)"; only album "B" gives "Song (B)". Remote items
     * then get a space and their uri appended. An item with no title falls back to its uri alone.
     * The result always passes through the listening_to format string, with an empty description
     * when item is null or has neither title nor uri.
     */
    private String describeNowPlaying(AudioItem item) {
        String desc = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = name + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else
                    if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    }
                    else
                    if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                }
                else {
                    desc = name;
                }
                // Remote items show their uri after the title so the shared text points at the
                // stream itself.
                if (item.isRemote()) {
                    if (desc.length() > 0) desc += " ";
                    desc += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, desc);
    }
    // Toggles the time display on and off while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                // titleVisible starts false, so the first tick hides the time and each later tick
                // flips it; the Preparing, Stopped and Playing cases in AudioServiceReceiver stop
                // the controller and force the time back to VISIBLE.
                if (titleVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run reads the position, writes it to
     * the seek bar (when one exists) and to the time text, and reposts itself only if the service
     * is still playing, so the chain ends by itself after a pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    }
                    else {

                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the repost goes through the seek bar, otherwise through
                        // timeView; onStop and refreshPlaybackUi remove callbacks only from
                        // timeView.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {

                        setTimeText(TimeFormat.format(position));
                    }
                    else {

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * 0xFFFFFFFF serves as "not set": onCreate replaces it with ColorResolver.resolve(this), and
     * applyThemeColor treats the same value as "use the toolbar theme's primary color".
     */
    int themeColor = 0xFFFFFFFF;
    /**
     * Keys under which onSaveInstanceState stores the track-info dialog state and onCreate reads
     * it back; the two methods must use the same keys.
     */
    private static final String INTENT_EXTRA_PENDING_TRACK_INFO = "GettingTrackInfo";
    private static final String INTENT_EXTRA_LAST_BAD_7HTML = "LastBad7Html";
    private static final String INTENT_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INTENT_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String INTENT_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INTENT_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INTENT_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INTENT_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INTENT_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INTENT_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Keys in this activity's own getPreferences file: the first visible row, written by
     * savePlaylistState and read by restoreScrollPosition, and the playlist's playback state and
     * current index.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String ACTIVITY_ID = "Radio203082";
    /**
     * File name that the playlist manager service is told to load, save and expand into.
     */
    private static final String PLAYLIST_FILE = "Radio203082_playlist.json";
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * This screen's cache index, merged into the shared cache file by the cache service on
     * connect.
     */
    private static final String CACHE_INDEX_NAME = "Radio203082_cache.dat";
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each one once and
     * onPrepareDialog refills it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" theme.
     */
    static private MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is under way; it is saved in onSaveInstanceState, and a non-null
     * value on restore makes onCreate count the dialog as showing.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose lookup failed, compared by isDifferentFromLastBad so that
     * stream is not queried again; volatile because it may be read and written from different
     * threads.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not started from the notification; whichever of the audio
     * connection and refreshAdapter first has both a playlist and a service consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner start requested before the options menu existed; onCreateOptionsMenu
     * consumes it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh action stays in the options menu; true only for expandable
     * playlists, and saved across recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list the adapter shows; replaced wholesale by PlaylistManagerReceiver and, in the audio
     * connection, by the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private AsyncLoadTask loadTask;
    /**
     * Created while the activity is constructed, so it is tied to the main thread's looper and
     * runnables posted to it from lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean titleVisible = false;
    /**
     * Feature switches for the context menu: ringtone, notification and alarm entries are added
     * only when their switch is true, so with these values only track info and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is
     * present. The type and position are stored first because the permission result arrives later
     * in onRequestPermissionsResult, which uses the type as its request code and pendingPosition
     * as the track. When permission is already granted the sound is set at once and the pending
     * values are cleared.
     */
    private void requestSetSoundPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user has denied once before, an explanation dialog comes first; only its OK
            // button triggers the system request, and negative or cancel clear the pending values
            // so no stale position survives.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {


                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Radio203082.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingPermissionType = -1;
                                    pendingPosition = -1;
                                }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPosition = -1;
                            }
                        });
            }
            else {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A type outside the three sound constants reaches no case here but still clears the
            // pending values below.
            switch (type) {
                case SOUND_TYPE_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case SOUND_TYPE_NOTIFICATION: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case SOUND_TYPE_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionType = -1;
            pendingPosition = -1;
        }
    }
    /**
     * Asks the playlist manager service to load the saved playlist file, passing how old it may
     * be; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.LOAD", null, this, Radio203082_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Final step of a track-info lookup: it clears the lookup state and posts the rest to the
     * main-thread handler, where the progress dialog is removed, the dialog fields are filled and
     * the info dialog shown. onPrepareDialog then reads those fields into the views. With stream
     * info whose song title is "Live Set", an item titled "Station" yields "Station", a blank
     * line, then "Live Set".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {


        trackInfoTask = null;
        pendingTrackItem = null;


        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutcastText;
                    // Stream details are shown only for a non-null info that is not the very
                    // instance ShoutcastInfo.empty() returns; otherwise only the item title
                    // appears and the stream section stays hidden because its text is empty.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String titleToShow = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                        trackInfoTitle = titleToShow;
                        // A status of 0 reads as offline, any other value as online; each
                        // following line adds listener counts, the peak, the maximum and the
                        // bitrate, separated by the platform line separator.
                        shoutcastText = getString(info.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        String titleToShow = item.title;
                        trackInfoTitle = titleToShow;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    // This path has no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new lookup always opens the dialog scrolled to its top; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }


    /**
     * Shows an OK/Cancel message; both buttons share okListener, whose switch on `which` tells
     * them apart, and the cancel listener covers dismissal by back or outside touch.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog messageDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        messageDialog.show();
    }

    // Context menu groups; the first three double as permission request codes.
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * These values serve both as context-menu group ids and as permission request codes; changing
     * one changes both paths.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 3;
    /**
     * -1 in both means no permission flow is waiting; every branch that ends a flow resets them
     * together.
     */
    private int pendingPermissionType = -1;
    private int pendingPosition = -1;
    /**
     * The pause button shows only when the service is playing and its playlist is this screen's;
     * in every other case the play button shows. For example, playing=true while the service plays
     * another screen's list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playableThis = playing ? isPlayingThisPlaylist() : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playableThis) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playableThis) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Row taps start the tapped track; a negative position, as from a row no longer bound, is
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", ACTIVITY_ID);
    }
    /**
     * True when the uri is not the recorded failing stream; a null uri yields false, so such an
     * item is never looked up and goes straight to an empty info dialog.
     */
    private boolean isDifferentFromLastBad(String metadataLinkURL) {
        return metadataLinkURL != null
                ? !metadataLinkURL.equals(lastBadHtml)
                : false;
    }
    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which is how onContextItemSelected recovers both. An invalid
     * position adds nothing; a null item still gets the sound and share entries under a generic
     * title.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);


                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);


            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony-capable device, matching the check
            // setAsSound repeats.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(SOUND_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(SOUND_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(SOUND_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SOUND_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Used when the app may not yet write system settings: after a prompt, OK opens the system
     * screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS resumes with the
     * stored type and position.
     */
    private void requestWriteSettingsPermission(int type, int position) {

        pendingPermissionType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingPermissionType = -1;
                            pendingPosition = -1;
                        }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPosition = -1;
                    }
                });
    }
    private static final int SOUND_TYPE_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    /**
     * Request code for the write-settings screen; it only needs to differ from other
     * activity-result codes this screen handles.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Reuses one Toast, created on first use, so successive messages update the same toast; null
     * or empty messages show nothing.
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
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Colors the control bar: the sentinel 0xFFFFFFFF picks the toolbar theme's primary color, any
     * other value is used directly. A secondary color is derived from the primary as well, but
     * only the primary is applied to play, pause, stop, the title and the time.
     */
    private void applyThemeColor(int themeColor) {

        if (themeColor == 0xFFFFFFFF) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                int bg = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                primaryColor = bg;
            }
        }
        else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks storage, the item and the device, then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, whose outcome is broadcast back as RINGTONE_SET
     * or ERROR. Live streams are refused because there is no file to copy, and each refusal is
     * explained with a long toast naming the sound type.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                              getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                      getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                else
                if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // The item itself travels in the intent, so AudioItem must be parcelable or
                    // serializable for this extra to work.
                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);


                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Finds the time view lazily, because it lives in the control layout inflated from a stub in
     * onCreate and is dropped again by no step in onStop.
     */
    private void setTimeText(String formatted) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(formatted);
        }
    }
    /**
     * Starts a track by index. The playlist's current index is set first so the adapter can
     * highlight it even if the service is absent. With a service, the list is handed over without
     * autostart and a play intent carries the index. trackTitleView is cleared so
     * refreshPlaybackUi re-reads the title. When not yet bound, it binds and the connection
     * callback refreshes the UI; otherwise the refresh runs now. The item is looked up through the
     * adapter, so a position the adapter cannot resolve does nothing.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * statusText keeps the last title so onSaveInstanceState can restore it and the Stopped
     * handling can compare against the no_track text.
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
    private String statusText;
    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    /**
     * Returns "radio_event": the literal lowered to "radio" plus "_event".
     */
    private static String getEventName() {
        return "Radio"
                .toLowerCase()
                + "_event";
    }
    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty expander
     * carrying the key, modes and id is stored as the manager's current playlist for the service
     * to fill. The track arrays are passed by resource id, and SAVE_AFTER_EXPANDING makes the
     * result persist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio203082_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio203082/radio_playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaylistShuffleMode, so a mode the user saved survives a refresh,
        // while repeat is reset to OFF.
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio203082_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203082_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203082_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203082_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203082_track_types);


        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }
    /**
     * Points the list at the current playlist, creating the adapter on first use, then restores
     * the saved scroll position. With both a list and a service it consumes the autoplay request
     * the same way the audio connection does: an explicit track wins, otherwise track 0 plays only
     * if autoPlayPending is set, and only when the service is stopped or paused on another list.
     * With no recycler view it does nothing.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203082));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean notPlayingThisList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && notPlayingThisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else {
                // Without a pending default start there is nothing more to do, and the early
                // return keeps later calls from touching the service.
                if (!autoPlayPending) return;
                boolean notPlayingThisList = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && notPlayingThisList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Preferences file shared by name with the other audio screens, holding PLAYLIST_MODE and
     * REPEAT_MODE; each setter commits to it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev335074.app379109.AudioActivity",
                Context.MODE_PRIVATE);
    }
    /**
     * Resolves the shuffle mode in order: the saved PLAYLIST_MODE, the current playlist's mode,
     * the service's mode, then SEQUENTIAL. A saved name that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException; a playlist present with a null mode returns null.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * Scrolls to the row saved by savePlaylistState; with nothing saved it goes to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int savedIndex = pref.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row (0 when none is fully visible) and, when a playlist
     * exists, its playback state name and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True only when both sides exist and the service's playlist describes the same list as this
     * screen's, per Playlist.isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    /**
     * Replaced with the preference value on every onStart.
     */
    private PlayerType player = PlayerType.STREAM;
    /**
     * Track index requested by the launch intent; -1 means none, and both autoplay paths reset it
     * to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Below Android 6.0 write-settings access is granted at install, so only API 23 and later need
     * the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phoneless.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return
                manager == null                              ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * If the options menu has not been built yet, the request is remembered in
     * startProgressWhenReady and onCreateOptionsMenu replays it.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * The deferred flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not start a spinner for finished work.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Redraws title, time and buttons from the service, but only while it plays this screen's
     * list. The title is taken from the service only when trackTitleView is null, which happens
     * after playTrack or onStop cleared it. While playing, the one-second updater is restarted.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    // Removing before posting keeps a single update chain; posting twice would
                    // double the update rate.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {

                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeView;
    /**
     * Publishes the playlist as the manager's current one, then starts its SAVE action, so the
     * manager saves this exact object to PLAYLIST_FILE.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.action.SAVE",
                null,
                this,
                Radio203082_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio203082_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    // Hands the newly loaded playlist to the audio service, keeping its current track when it is the same list.
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized runs before isEqualTo is used.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOf(nowPlaying.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state so rows show the right play
                // or pause state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Resolves a cache file name to a path through the cache service and checks the file exists;
     * false without a bound cache or with an empty name.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio203082_activity_title);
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
    /**
     * Whether the up navigation can reach the parent screen, decided by the shared theme helper.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * Returns from the write-settings screen. If access is now granted and a request is waiting,
     * it continues with the storage permission step; otherwise the waiting request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS: {

            if (canWriteSettings()) {


                if (pendingPermissionType != -1 && pendingPosition != -1) {
                    requestSetSoundPermission(pendingPermissionType, pendingPosition);
                }
            }
            else {

                pendingPermissionType = -1;
                pendingPosition = -1;
            }
        }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control bar. Play, pause and stop act only with a service present. Prev and next
     * control the service when it plays this list; otherwise they just move this list's current
     * index and redraw the rows. The shuffle and repeat indicators cycle modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
        case R.id.play: {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                // Play resumes from the list's current index, or 0 without a list, and the service
                // is handed this list first so the index refers to it.
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", ACTIVITY_ID);
            }
            break;
        }
        case R.id.pause: {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        }
        case R.id.prev: {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

            break;
        }
        case R.id.next: {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            break;
        }
        case R.id.indicator_shuffle: {
            if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
            break;
        }
        case R.id.indicator_repeat: {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist or a
            // null mode the cycle starts from OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
        }
    }
    /**
     * Dispatches long-press menu choices. The item id is the row position set in onCreateTrackMenu
     * and the group id selects the action. Handled groups return true; an id of -1 or an unknown
     * group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        case MENU_TRACK_INFO: {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(position);
                if (selected != null) {

                    // The item is stored before showDialog because onPrepareDialog starts the
                    // lookup from pendingTrackItem.
                    pendingTrackItem = selected;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            break;
        }
        case SOUND_TYPE_RINGTONE: {
            if (ringtoneEnabled) {
                // Where system settings can already be written, the flow goes straight to the
                // storage permission; otherwise the write-settings screen comes first and
                // onActivityResult continues from there.
                if (canWriteSettings()) {
                    requestSetSoundPermission(SOUND_TYPE_RINGTONE, position);
                }
                else {
                    requestWriteSettingsPermission(SOUND_TYPE_RINGTONE, position);
                }
            }
            break;
        }
        case SOUND_TYPE_NOTIFICATION: {
            if (notificationSoundEnabled) {
                if (canWriteSettings()) {
                    requestSetSoundPermission(SOUND_TYPE_NOTIFICATION, position);
                }
                else {
                    requestWriteSettingsPermission(SOUND_TYPE_NOTIFICATION, position);
                }
            }
            break;
        }
        case SOUND_TYPE_ALARM: {
            if (alarmSoundEnabled) {
                if (canWriteSettings()) {
                    requestSetSoundPermission(SOUND_TYPE_ALARM, position);
                }
                else {
                    requestWriteSettingsPermission(SOUND_TYPE_ALARM, position);
                }
            }
            break;
        }
        case SOUND_TYPE_SHARE: {
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(position);
                    if (selected != null) {
                        String extra = describeNowPlaying(selected);
                        if (extra.length() == 0) {
                            // Used when the description comes back empty, with the resolved theme
                            // color as the format argument.
                            extra = getString(R.string.listening_to,
                                    ColorResolver.resolve(this, themeColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, extra);

                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
        }
        case 11: {
            // Download the track and start playing it when it is cached.
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // A fresh request code keeps this PendingIntent distinct from earlier ones,
                    // since with flags 0 an equal intent under the same code would return the
                    // existing PendingIntent.
                    int requestCode = IdGenerator.next();

                    Playlist pl = playlist;
                    String trackTitle = track.title;

                    Intent playIntent = new Intent(
                            "com.mivorio.dev335074.app379109.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                    if (pl != null) {
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", pl.id);
                    }
                    // The play intent carries the track index, the playlist id, the manager's
                    // action prefix, the title and a PendingIntent that reloads the playlist file,
                    // so the service can start playback later even without this screen.
                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio203082_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Radio203082_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingPlayIntent =
                            PendingIntent.getService(
                                    this,
                                    requestCode,
                                    playIntent,
                                    0);

                    if (pendingPlayIntent != null) {
                        // A bound cache service takes the download directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with the autoplay PendingIntent
                        // attached.
                        if (cacheService != null) {
                            cacheService.startDownload(
                                    track.uri,
                                    false,
                                    true,
                                    pendingPlayIntent);
                        }
                        else {
                            final Intent intent = new Intent(
                                    "com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", ACTIVITY_ID);
                    }
                    else {
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }
        case 12: {
            // Download the track without playing it.
            if (playlist != null) {
                // Live streams and items that are not downloadable are skipped, as in the
                // download-and-play case.
                AudioItem track = playlist.getItem(position);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (cacheService == null) {
                        final Intent intent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                    else {
                        cacheService.download(track.uri);
                    }
                }
            }
            break;
        }
        case 13: {
            // Cancelling needs the bound cache service; without it the choice does nothing.
            if (playlist != null && cacheService != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    cacheService.cancelDownload(track.uri);
                }
            }
            break;
        }
        // Both groups simply play the row, like a tap.
        case 14:
        case 15: {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", ACTIVITY_ID);
            break;
        }
        // Pause applies only when the row is the service's current track in this same list; other
        // rows are ignored.
        case 16: {
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        }
        case 17: {
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;
        }
        // Resets the row's saved progress to 0. For the track the service is playing from this
        // list, playback is first stopped through the service. The rows redraw only when something
        // changed, which requires a bound cache for any row other than the playing one.
        case 18: {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else
                if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        case 19: {
            // Delete the cached copy of the track.
            if (playlist != null) {
                // As with downloads, deletion goes to the bound cache service when available,
                // otherwise through a DELETE intent to the service.
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    if (cacheService == null) {
                        final Intent intent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                    else {
                        cacheService.deleteCachedFile(track.uri);
                    }
                }
            }
            break;
        }
        default: {
            return super.onContextItemSelected(item);
        }
        }

        return true;
    }
    /**
     * Builds the screen in order: toolbar title, control bar from its stub, button listeners,
     * recycler view, theme color. It then restores dialog and status state from a saved bundle,
     * reads the launch intent's autoplay extras and obtains a playlist, directly or via the
     * manager. Finally it sets the volume stream, loads the ad, records the rotation and colors
     * the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Radio203082_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id, so the controls stay findable
            // as R.id.music_controls in onToolbarSwatchReady.
            controlsView.setInflatedId(View.NO_ID);
            View view = controlsView.inflate();
            if (view == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code assumes recyclerView is non-null.
        recyclerView.setHasFixedSize(true);


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == 0xFFFFFFFF) {
            themeColor = ColorResolver.resolve(this);
        }


        // A local copy decides the load age below; a restored pending lookup forces it to true
        // even if the saved flag was false.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INTENT_EXTRA_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString(INTENT_EXTRA_LAST_BAD_7HTML);
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(INTENT_EXTRA_PENDING_TRACK_INFO);
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(INTENT_EXTRA_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(INTENT_EXTRA_TRACK_INFO_SCROLL_Y, 0);


            this.statusText = savedInstanceState.getString(INTENT_EXTRA_STATUS_TEXT);
            // Restoring the title here keeps the last now-playing text visible before the service
            // reconnects.
            if (this.statusText != null) setTrackTitle(this.statusText);


            this.startProgressWhenReady = savedInstanceState.getBoolean(INTENT_EXTRA_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(INTENT_EXTRA_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(INTENT_EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        boolean handleExtraTitle = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(INTENT_EXTRA_AUTO_PLAY_TRACK, -1);
            handleExtraTitle =
                intent.getBooleanExtra(INTENT_FROM_NOTIFICATION, false);
        }
        // A restored instance or a notification launch leaves the default start at track 0 off.
        autoPlayPending = savedInstanceState == null && !handleExtraTitle;


        // When the manager is idle, the playlist is either loaded from its saved file (expandable
        // lists) or built here from the resource arrays. When the manager is busy, its pending
        // broadcast will deliver the list, so only the menu flags and the spinner are set up.
        if (!Radio203082_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203082_track_types, R.array.Radio203082_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved file up to 86,400,000 ms (24 hours) old is accepted; while the
                // track-info dialog is involved the age is 0.
                long maxAgeMillis = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            }
            else {

                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Radio203082/radio_playlist_1";
                pe = pe.fromResources(this,
                        R.array.Radio203082_track_files,
                        R.array.Radio203082_track_titles,
                        R.array.Radio203082_track_descriptions,
                        R.array.Radio203082_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getPlaylistShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                pe.id = getClass().getName();

                // For non-expandable lists the playlist exists immediately, so refreshAdapter can
                // bind it and consume autoplay right away.
                playlist = pe.build();

                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio203082_track_types, R.array.Radio203082_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio203082_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));


        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel value makes applyThemeColor take the toolbar theme's primary color until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(0xffffffff);
    }
    /**
     * Creates managed dialogs once per id: the info dialog inflates trackInfoView, which
     * onPrepareDialog fills, and OK or cancel clears showingTrackInfo; the progress dialog cancels
     * the running lookup when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case DIALOG_GET_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the lookup and drops it, so a late
                    // result cannot open the info dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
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
    /**
     * Inflates the menu, keeps or removes share and refresh according to the flags, and for
     * refresh stores the item so the spinner methods can expand or collapse it, replaying a start
     * requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(R.id.share);
        }


        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {

                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels any running lookup and drops the service reference, so late callbacks cannot reach a
     * destroyed screen through these fields.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);

            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }
    /**
     * Handles the toolbar menu: refresh saves the scroll state and re-expands the playlist; the
     * repeat items need a playlist; share builds its text; stop sends the service a stop action.
     * Any item not marked handled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", ACTIVITY_ID);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode =  Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String title = "";
                // With a track loaded, the share text is the service's now-playing text, unless it
                // equals the no_track placeholder, plus the uri for remote items; otherwise the
                // playlist's current item is described. Empty text falls back to a generic line.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    }
                    else {
                        title = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (title.length() > 0) title += " ";
                        title += item1.uri;
                    }
                }
                else
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    title = describeNowPlaying(item1);
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                            ColorResolver.resolve(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Saves the scroll position and player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }
    /**
     * Fills the dialogs right before each show. For the info dialog, each section (artist, album,
     * year, stream details, description) shows its heading, divider and text only when its field
     * is non-empty, and hides all three otherwise. For the progress dialog it starts the lookup
     * that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:


            if (showingTrackInfo && trackInfoView != null) {

                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }


                // The same heading, line and text pattern repeats for each section below, so a new
                // section needs all three ids in the layout.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View labelLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                String text = trackInfoArtist;
                if (text != null && text.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                labelView = trackInfoView.findViewById(R.id.album_heading);
                labelLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                text = trackInfoAlbum;
                if (text != null && text.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                labelView = trackInfoView.findViewById(R.id.year_heading);
                labelLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                text = trackInfoYear;
                if (text != null && text.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                labelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                text = trackInfoShoutcast;
                if (text != null && text.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                labelView = trackInfoView.findViewById(R.id.description_heading);
                labelLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                text = trackInfoDescription;
                if (text != null && text.length() > 0) {
                    if (labelView != null) labelView.setVisibility(View.VISIBLE);
                    if (labelLine != null) labelLine.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(text);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (labelView != null) labelView.setVisibility(View.GONE);
                    if (labelLine != null) labelLine.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_GET_TRACK_INFO:

            // Chooses the lookup for the pending item: live streams query stream info unless the
            // uri is the recorded bad one, assets read tags from an asset file descriptor and
            // other items are queried remotely. Each running task is kept in trackInfoTask so
            // cancelling the dialog or onDestroy can stop it.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {


                    if (isDifferentFromLastBad(item.uri))
                    {
                        pendingTrackItem = item;



                        // A failed lookup records the stream as bad.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio203082$15(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    // A stream already known to fail skips the network and opens the dialog with
                    // empty stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {

                    pendingTrackItem = item;
                    TrackInfoCallback metadataListener = new Radio203082$16(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String assetFilePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set:
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetFilePath = folder + "/" + assetFilePath;
                            }

                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the lookup state is cleared before
                            // posting, so the runnable built for this item runs with no lookup
                            // pending.
                            e.printStackTrace();
                            trackInfoTask = null;


                            pendingTrackItem = null;
                            if (handler != null) handler.post(new Radio203082$17(this, item));
                            return;
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }

            }
            else
            {

                // With no pending item the progress dialog is removed with a toast. The removal is
                // posted so it runs after the current showDialog call returns.
                if (handler != null) handler.post(new Radio203082$18(this));
            }
            break;
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Completes a storage permission request whose code is the sound type. An empty grantResults,
     * as when the request is interrupted, sets nothing. Pending values are cleared in every
     * branch, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SOUND_TYPE_RINGTONE: {


            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case SOUND_TYPE_NOTIFICATION: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case SOUND_TYPE_ALARM: {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        }

        pendingPermissionType = -1;
        pendingPosition = -1;
    }
    /**
     * On returning to a stopped screen with an expandable list, the manager's status decides the
     * next step: EXPANDED re-expands, SAVED reloads a file up to 24 hours old, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio203082_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else
            if (status == PlaylistStatus.SAVED) {

                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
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
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog fields, lookup item, menu flags and title. The dialog scroll offset is read
     * from the live view only while it shows; otherwise the key is left out and onCreate's default
     * of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(INTENT_EXTRA_PENDING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(INTENT_EXTRA_LAST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(INTENT_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INTENT_EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INTENT_EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INTENT_EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INTENT_EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INTENT_EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INTENT_EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INTENT_EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INTENT_EXTRA_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(INTENT_EXTRA_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(INTENT_EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INTENT_EXTRA_STATUS_TEXT, statusText);
    }
    /**
     * Binds the audio service with its START action and the cache service, registers the three
     * local receivers, then refreshes the playback UI. Each step is guarded by a flag or null
     * check, so a repeated onStart does not bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        player = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind between bindService and the connection callback;
        // onStop clears it with the binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev335074.app379109.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // cacheBound takes bindService's result, so a refused bind leaves it false and onStop
            // does not unbind.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with the local broadcast manager and are only visible to
        // broadcasts sent within this app.
        if (audioReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Catches up on state the service changed while the receivers were unregistered.
        refreshPlaybackUi();
    }
    /**
     * Undoes onStart in the opposite direction: it stops the one-second updater, saves an
     * expandable playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        if (playlistExpandable && !Radio203082_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also happens when a bind was requested but has not connected yet, since
        // bindService already holds the connection.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // Dropping these views makes the next refreshPlaybackUi re-read the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }
    /**
     * Called with toolbar colors; a background of -1 leaves the controls unpainted, while the text
     * color is always passed on to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int txt) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }


        applyThemeColor(txt);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** For the extracted track-info callbacks: the lookup is over. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to reset before the dialog shows. */
    void resetTrackInfoDialog() {
    }
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies a repeat mode to the service and the playlist and stores it as REPEAT_MODE. The
     * options menu passes a null message for a silent change, while the repeat indicator passes a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    /**
     * Applies a shuffle mode to this screen's list and to the service's list, which may be the
     * same object, and stores PLAYLIST_MODE, which getPlaylistShuffleMode reads first from then
     * on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    // Brings the cache state of each playlist item in line with the files on disk and the current playback.
    final class CacheSyncTask
            extends
                AsyncTask {

    /**
     * Must be set before execute; the audio connection sets it right after construction.
     */
    Radio203082 activity;
    @Override
    protected final Object doInBackground(Object[] arg0) {
        final AudioService playerService = activity.audioService;
        boolean needRefresh = false;
        final Playlist syncedPlaylist = activity.playlist;
        if (syncedPlaylist != null && activity.cacheService != null) {

            boolean keepCache = CacheSettings.isCacheEnabled();

            boolean queueDownloads = CacheSettings.isAutoDownloadEnabled();

            if (playerService != null) {

                boolean subjectThis = syncedPlaylist.isSamePlaylist(playerService.getPlaylist());
                // When the service plays a different list, AudioItem.empty() stands in for the
                // current item, so no row of this list matches as playing.
                AudioItem nowPlaying = subjectThis ? playerService.getCurrentItem() : AudioItem.empty();

                int itemCount = syncedPlaylist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = syncedPlaylist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        boolean thisOnePlaying = item.isSameAs(nowPlaying);

                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.downloaded) {
                                // A downloaded flag stays only while caching is enabled and the
                                // file exists; otherwise it is cleared.
                                boolean cached = keepCache && activity.isCachedFilePresent(cacheItem.fileName);

                                if (!cached) {

                                    activity.cacheService.setDownloaded(key, false);
                                    needRefresh = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cached = keepCache && activity.isCachedFilePresent(cacheItem.fileName);

                                if (cached) {

                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {

                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }

                                needRefresh = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only with auto-download on, and only
                            // for downloadable non-stream items.
                            if (queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else
                            if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!subjectThis || !thisOnePlaying)) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while playing,
                        // PAUSED while paused, and no change when stopped.
                        if (subjectThis && thisOnePlaying) {
                            if (playerService.isPlaying()) {
                                if (playerService.isStreaming()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                needRefresh = true;
                            }
                            else
                            if (playerService.isPaused()) {
                                activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                needRefresh = true;
                            }
                        }
                    }
                }
            }
            else {
                // Without a service only the download flags are reconciled; `continue` skips items
                // that need no change, so they do not set needRefresh.
                int itemCount = syncedPlaylist.size();
                for (int i = 0; i < itemCount && !isCancelled(); i++) {
                    AudioItem item = syncedPlaylist.getItem(i);
                    if (item != null) {
                        String key = item.uri;
                        if (activity.cacheService.containsItem(key)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                            if (cacheItem.downloaded) {
                                if (keepCache && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setDownloaded(key, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean cached = keepCache && activity.isCachedFilePresent(cacheItem.fileName);

                                if (cached) {

                                    activity.cacheService.setDownloaded(key, true);
                                }
                                else {

                                    activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                            }

                            needRefresh = true;
                        }
                    }
                }
            }
        }
        return Boolean.valueOf(needRefresh);
    }
    @Override
    protected final void onCancelled() {

    }
    @Override
    protected final void onPostExecute(Object result) {
        // The rows are redrawn only when something changed and the task was not cancelled; onStop
        // cancels it.
        Boolean needRefresh = (Boolean)result;
        if (!isCancelled() && needRefresh) {
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
    /**
     * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with repeat OFF and the saved shuffle mode, sync it to the service and rebind the adapter;
     * LOADED also saves it and restores play and blink state. NOT_LOADED falls back to expanding,
     * and an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's list with
                // the old one: true when the service holds no list or the same list, false without
                // a service.
                boolean playingThisList = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist savedPlaylist = Radio203082_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Saving right away ties the file to the list just installed.
                    savePlaylist();


                    // The service also gets the new object when it was on this list, so both share
                    // one instance afterwards.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinkTask != null) blinkTask.start();
                    }
                }
            }
            else
            if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {


                expandPlaylist();
            }
            else
            if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist savedPlaylist = Radio203082_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();


                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshSpinner();
            }
            else
            if ("com.mivorio.dev335074.app379109.Radio203082.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        stopRefreshSpinner();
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
     * Applies service broadcasts, but only while the service plays this screen's list, so another
     * screen's playback does not change these controls. State changes update title, time, buttons,
     * blinking and the rows; position changes update time and seek bar; text changes update the
     * title; errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();


            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

                switch (state) {
                case Preparing: {

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && timeView != null) {
                        blinkTask.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                }
                case Stopped: {

                    if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTask != null && timeView != null) {
                        blinkTask.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    // Stopping clears a real title but keeps the no_track placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle("");
                    }
                    break;
                }
                case Playing: {

                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTask != null && timeView != null) {
                        blinkTask.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {

                    updatePlayPauseButtons(false);
                    if (blinkTask != null) blinkTask.start();

                    break;
                }
                default:
                    break;
                }


                // Every state change redraws the rows so their play or pause indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else
            if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String title = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a new text arriving while the
                // service is stopped clears a real title instead of showing it.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else
                if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {

                            title = "";
                        }
                    }
                }

                setTrackTitle(title);
            }
            else
            if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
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
     * Set in the cache connection callback; several context actions fall back to intents sent to
     * the service while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Bundle keys for the menu flags and the title, written in onSaveInstanceState and read in
     * onCreate.
     */
    private static final String INTENT_EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String INTENT_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String INTENT_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String INTENT_EXTRA_STATUS_TEXT = "StatusText";
}
