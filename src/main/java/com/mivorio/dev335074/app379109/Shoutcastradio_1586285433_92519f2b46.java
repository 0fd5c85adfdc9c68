/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService supplies each track's download and play state. The playlist is built
 * from resource arrays or, when they need expanding, loaded or expanded by the playlist manager
 * service, whose local broadcasts replace the playlist field and pass it to the audio service.
 * Player state, position, now-playing text and errors also arrive as local broadcasts; receivers
 * and bindings are set up in onStart and released in onStop. Row menus lead to track-info dialogs,
 * sharing and sound settings; dialog and status state survive recreation through the bundle.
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
import android.media.MediaMetadataRetriever;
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

public class Shoutcastradio_1586285433_92519f2b46 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
    /**
     * Holds -1 until onCreate resolves it with ColorResolver.resolve; the resolved value is later
     * passed back to ColorResolver.resolve when a share text has nothing else to say.
     */
    private int themeColor = -1;
    private static boolean radioEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it whether the parent
     * screen can be reached under the "material" key.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being read directly. It picks the load path in onCreate, is kept in the instance state
     * bundle, and decides whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set when playerConnection connects and cleared only in onDestroy, so nearly every use checks
     * it for null first; before binding completes, play, pause and auto-play requests have no
     * service to go to.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, serviceBinding as soon as a bind request is
     * made; onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBinding = false;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the options menu keeps its refresh item; kept in the bundle because onCreate
     * recomputes it only on a fresh start while the playlist manager is busy.
     */
    private boolean needRefreshAction;
    /**
     * Set when refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can expand the action view once the menu is built; saved across
     * recreation for the same reason.
     */
    private boolean progressWhenReady;
    /**
     * The refresh item found in the last built menu, or null when the menu has not been built or
     * has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Both hold -1 when nothing is pending; otherwise the menu sound type (1 ringtone, 2
     * notification, 3 alarm, as passed by onContextItemSelected) and the list position of a
     * request waiting on the settings screen, a confirm dialog or the system permission prompt.
     * Every path that finishes or abandons the request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private SeekBar seekBar;
    private TextView timeView;
    /**
     * The track-info fields hold the text of dialog 2: showTrackInfo fills them, onPrepareDialog
     * reads them, and they round-trip through the bundle so a recreated screen shows the same
     * dialog at the same scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A Handler built with no looper argument binds to the thread that constructs the activity,
     * the main thread, so runnables posted through it, such as the one in showTrackInfo, run on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * shareEnabled gates the Share entry of each row's context menu and its handling;
     * shareMenuVisible decides whether the toolbar Share item is shown as an action or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * The playlist the list shows. It is replaced wholesale on PLAYLIST_LOADED and
     * PLAYLIST_EXPANDED, and swapped for the service's own instance in playerConnection when both
     * describe the same list, so screen and service then share one index and one state.
     */
    private Playlist playlist;
    /**
     * True only on a fresh launch that did not come from the notification; it asks for track 0
     * once both the playlist and the service are available, and is cleared after that first chance
     * whether or not playback started.
     */
    private boolean autoPlayPending;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Both colors are overwritten by applyThemeColor, which onCreate calls; primaryColor tints the
     * player controls and toolbarColor is derived from it.
     */
    private int primaryColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * Background for the controls layout, set only when onToolbarSwatchReady receives a theme
     * color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Rotation of the default display read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;
    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. onCreate uses it, together
     * with a restored pendingTrack, to pass a max age of 0 to the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Compared by isNewHtml with a live stream's uri: an equal uri skips the stream info download
     * and shows the dialog with empty info. Saved under the bundle key "LastBad7Html", which
     * onCreate reads back under the same spelling.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched; set before showDialog(3) and cleared when the lookup
     * ends or is cancelled. A non-null value is saved in the bundle, and on restore it counts as
     * an open track-info dialog.
     */
    AudioItem pendingTrack;

    /**
     * Registered in onStart and unregistered in onStop; null means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each flag gates both the context menu entry and its action in onContextItemSelected; all
     * three start false here.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Phase of the time blink: the blink runnable shows the time view when true, hides it when
     * false, and flips the flag on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Plays the clicked list item.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before they can
        // reach playTrack or the playlist index.
        if ( position < 0 )
            return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        // The play event carries the activity type as category and the class name as label.
        Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285433_92519f2b46");
    }

    /**
     * Builds the context menu of a list item.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        // For a null playlist or a position outside it, no header and no entry is added, so the
        // menu stays empty.
        if ( playlist != null && playlist.isValidIndex(position) ) {

            AudioItem item = playlist.getItem(position);

            // A null item still gets a generic header and the opt-in entries, but no Track info
            // entry, since there is nothing to look up.
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                // Every entry uses the list position as its item id and the action as its group
                // id; onContextItemSelected reads both back to know which track and which action.
                menu.add(Menu_State, position, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry also needs telephony, matching setAudioAs, which refuses type 1
            // on a device without it.
            if (ringtoneEnabled && hasTelephony())
                menu.add(Menu_RingtoneGroupId, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(Menu_NotificationGroupId, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(Menu_AlarmGroupId, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(Menu_ShareGroupId, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screens are named by a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is decided by themeChecker under the "material" key.
     */
    @Override
    protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Shoutcastradio_1586285433_92519f2b46_activity_title);
    }

    private static String getAnalyticsEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Builds the share text for one item: the title followed, in parentheses, by whichever of
     * artist, album and year are non-empty, joined by ", ", then the uri for remote items; an
     * untitled item uses its uri alone. The result always goes through the listening_to format
     * string, so even a null item yields that string formatted with "".
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;

                // Example: title "Song", artist empty, album "Best", year "1999" gives "Song
                // (Best, 1999)"; with no artist, album or year it stays "Song" with no brackets.
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";

                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                description = title;

                // Only titled remote items get the uri appended after a space, e.g. "Song (Best,
                // 1999) " followed by the uri.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else {
                // Without a title the uri is used whether or not the item is remote; if both are
                // empty the description stays "".
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second step of setting a track as a sound: it records the request, then either calls
     * setAudioAs at once when storage writing is granted, or starts the permission flow, whose
     * answer arrives in onRequestPermissionsResult with ringtoneType as the request code.
     */
    private void ensureStoragePermission(int ringtoneType, int trackPosition)
    {
        // Stored before any branch, since the permission answer comes back later and only the
        // request code travels with it; the track position must be read from here.
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = trackPosition;
        if ( ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            // When the platform says a rationale is due, a confirm dialog explains first; OK asks
            // for the permission with pendingPermissionType as the request code, while Cancel or
            // back drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1586285433_92519f2b46.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel( DialogInterface dialog )
                            {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        }
                );
            } else {
                // ringtoneType (1 to 3) doubles as the request code, so onRequestPermissionsResult
                // can tell which sound type was asked for.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Menu types map to setAudioAs types 1, 2 and 4, the values ringtoneTypeName accepts,
            // so menu type 3 (alarm) becomes 4. Any other type does nothing here.
            switch (ringtoneType) {
                case 1:
                    setAudioAs(trackPosition, 1);
                    break;
                case 2:
                    setAudioAs(trackPosition, 2);
                    break;
                case 3:
                    setAudioAs(trackPosition, 4);
                    break;
            }

            // The request ended synchronously, so nothing is left pending.
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * First step when the app may not yet write system settings: a confirm dialog leads to the
     * system's manage-write-settings screen, opened for a result with Menu_ManageWriteSettings so
     * onActivityResult can resume the request kept in the pending fields.
     */
    private void requestWriteSettings(int ringtoneType, int trackPosition)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionItem = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                                startActivityForResult(intent, Menu_ManageWriteSettings);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by ensureStoragePermission; the same 1, 2,
        // 4 mapping turns them into setAudioAs types, using the position kept in
        // pendingPermissionItem.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 1);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 2);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingPermissionItem, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is dropped after any answer, granted or not, and also for request
        // codes handed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch ( requestCode ) {
            // Back from the settings screen the grant is checked again instead of reading
            // resultCode; if granted and a request is still stored, it moves on to the storage
            // permission step, which may prompt once more.
            case Menu_ManageWriteSettings: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
            }
        }

        // The superclass sees every result, this one included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist if it is no
     * older than maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist from resources instead.
     * Callers pass 86400000 (one day), or 0 while a track-info dialog is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis )
    {
        final Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.LOAD",
                null,
                Shoutcastradio_1586285433_92519f2b46.this,
                Shoutcastradio_1586285433_92519f2b46_PlaylistManager.class );
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1586285433_92519f2b46_playlist.json" );
        intent.putExtra( "com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager: an empty
     * playlist with the same key, modes and id as the direct build in onCreate becomes the
     * manager's current playlist, and the service is asked to expand the arrays into it and save
     * the result. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with status
     * ERROR_EXPANDING.
     */
    private void startPlaylistExpand()
    {
        final Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Shoutcastradio_1586285433_92519f2b46_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Shoutcastradio_1586285433_92519f2b46.this);
        expander.key = "Shoutcastradio_1586285433_92519f2b46/radio_playlist_19";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist newPlaylist = expander.build();

        // The new playlist is handed to the manager before the EXPAND intent is sent.
        Shoutcastradio_1586285433_92519f2b46_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1586285433_92519f2b46_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1586285433_92519f2b46_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1586285433_92519f2b46_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1586285433_92519f2b46_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1586285433_92519f2b46_playlist.json");
        // With this flag the service saves after expanding; the PLAYLIST_EXPANDED handler, unlike
        // the PLAYLIST_LOADED one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress runs until hideRefreshAction, called on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING error, or in onStop.
        showRefreshAction();
    }

    /**
     * Binds the playlist field to the list and then decides whether to start playback
     * automatically. The adapter is created only on the first call; later calls just give it the
     * new playlist, so the RecyclerView keeps one adapter instance across reloads.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1586285433_92519f2b46);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The scroll position stored by saveListPosition is reapplied after each rebind.
        restoreListPosition();

        // Start playing, if requested
        if ( playlist != null && audioService != null ) {

            // An explicit AutoPlayTrack from the intent wins over the default start, and it is
            // consumed (set to -1) even when playback is not started.
            if ( autoPlayTrack >= 0 ) {

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // A start is allowed only when the service is stopped, or paused on a different
                // playlist. Example: the service is paused on this same list, so it stays paused
                // instead of jumping to another track.
                if ( audioService.isStopped() || (audioService.isPaused() && !sameAsService) ) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {

                // Without an explicit track, track 0 starts only on a fresh launch; in every other
                // case the method ends here.
                if ( !autoPlayPending ) {
                    return;
                }

                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !sameAsService) ) {
                    playTrack(0);
                }
            }

            // Cleared after its one chance. If the service is not bound yet, none of this runs and
            // playerConnection makes the same decision once it connects.
            autoPlayPending = false;
        }
    }

    /**
     * Starts a list position: the playlist index moves first, then, if the row's item exists and
     * the service is known, the service gets this playlist and a play intent carrying the index.
     * Starting the service this way keeps it running apart from this screen's binding.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter; a null result means nothing is sent to the
        // service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this screen uses everywhere it hands the service a
            // playlist.
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes syncPlayerUi fetch the now-playing text again, since
            // it only sets the title while trackTitleView is null.
            trackTitleView = null;

            // While unbound, a bind with the same intent starts and the method returns;
            // playerConnection syncs the views when the service connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            syncPlayerUi();
        }
    }

    /**
     * Builds the screen, restores the saved state and starts getting the playlist: through the
     * playlist manager when the arrays are expandable, directly from resources otherwise, or not
     * at all while the manager is already busy, in which case the receiver registered in onStart
     * handles its result broadcast. Service binding and receiver registration wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1586285433_92519f2b46_activity_title);

        final ViewStub audioControllerStub = (ViewStub)findViewById(R.id.music_controls); //Stub that holds the music controller on this phone.

        if ( audioControllerStub != null ) {
            // The radio controls layout replaces the stub; NO_ID as inflated id lets the inflated
            // root keep the id from its own layout. If inflation returns nothing the stub is
            // hidden.
            audioControllerStub.setLayoutResource(R.layout.radio_controls);
            audioControllerStub.setInflatedId(View.NO_ID);
            View inflatedView = audioControllerStub.inflate();
            if ( inflatedView == null ) {
                audioControllerStub.setVisibility(View.GONE);
            }
        }

        // The player buttons are looked up once and all route to onClick, which tells them apart
        // by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop );
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // The layout must contain this RecyclerView, since it and its adapter are used without
        // null checks here, in playTrack and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still at its initial -1.
        if ( themeColor == -1 ) {
            themeColor = ColorResolver.resolve(this);
        }

        boolean storedShowingTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys.
        if (savedInstanceState != null) {
            storedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = storedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup that was in progress counts as a shown dialog for the playlist
            // load below.
            if (pendingTrack != null) {
                storedShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved status line goes straight back into the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags come back so onCreateOptionsMenu can rebuild the refresh item and
            // its progress.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }


        boolean fromNotification = false;

        final Intent intent = getIntent();

        if (intent != null) {
            // -1 means no explicit track; updatePlaylistView and playerConnection treat any value
            // of 0 or more as a position to start.
            autoPlayTrack		= intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification    = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a normal launch gives true; a recreation after rotation (bundle present) or a
        // launch from the notification gives false, so rotating never restarts playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Loading starts only while the manager is idle; if it is already loading or expanding,
        // its result broadcast is handled by the receiver registered in onStart.
        if (! Shoutcastradio_1586285433_92519f2b46_PlaylistManager.isLoadingOrExpanding(this) ) {

            // Whether the playlist needs expanding is decided from the track types and files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1586285433_92519f2b46_track_types,
                    R.array.Shoutcastradio_1586285433_92519f2b46_track_files);

            if ( playlistExpandable ) {
                needRefreshAction = true;

                // While the Track Info dialog is being restored, accept any cached playlist.
                long maxAgeMilliSecs = 86400000; // 1 Day.
                // A restored dialog, whether open or still fetching, switches the max age to 0.
                if ( showingTrackInfo || storedShowingTrackInfo ) {
                    maxAgeMilliSecs = 0;
                }

                startPlaylistLoad(maxAgeMilliSecs);
            } else {
                // Non-expandable arrays become a playlist right away, with repeat off and the
                // stored shuffle mode, and are shown without waiting for any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Shoutcastradio_1586285433_92519f2b46/radio_playlist_19";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_files,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_titles,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_descriptions,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_types) ;
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();

                // In onCreate the service is not bound yet, so the auto-play part waits for
                // playerConnection.
                updatePlaylistView();
            }

        } else {
            // With the manager busy, the expandable and refresh flags are recomputed only on a
            // fresh start; after recreation the bundle's values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_types,
                        R.array.Shoutcastradio_1586285433_92519f2b46_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running gets its progress shown, deferred through
            // progressWhenReady until the menu exists.
            if ( Shoutcastradio_1586285433_92519f2b46_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream ( AudioManager.STREAM_MUSIC );

        final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Loads an ad into the content container; onDelayedAdLoad repeats this.
        AdHelper.loadAd(this, adContainer);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Reacts to the audio service's local broadcasts: state changes reset or update the seek bar,
     * time text, title, button visibility and blink, while position, now-playing text and error
     * broadcasts update the matching views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // Every broadcast is ignored unless the service is bound and playing this screen's
            // playlist, so another list's playback never changes this screen.
            if ( !isPlayingPlaylist() )
                return;

            if ( "com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra( "com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0 );
                // The state extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch ( state ) {
                    case Stopped:
                        // The seek bar is looked up lazily here and forgotten in onStop.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared only when it shows something other than the
                        // no_track text; a null or no_track title is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's now-playing text and the pause button
                            // before sound starts.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncPlayerUi refreshes the time and restarts the once-a-second progress
                        // updater.
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink of the time view; Stopped, Preparing and Playing
                        // stop it and leave the time visible.
                        if ( blinkController != null ) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so they follow the service's new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ( "com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                if ( seekBar != null ) {
                    // The seek position drives both the seek bar and the text through
                    // TimeFormat.format; without a seek bar only the text changes.
                    int pos = intent.getIntExtra( "com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(pos);
                    setTimeText( TimeFormat.format(pos));
                } else {
                    int pos = intent.getIntExtra( "com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormat.format(pos));
                }
                return;
            }

            if ( "com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is replaced by "" when
                // the service is already stopped and the title shows something other than
                // no_track.
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else {

                    // Clear the text once playback has stopped
                    if ( audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped ) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
                return;
            }

            if ( "com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the title; a broadcast without one changes
            // nothing.
            if ( "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
                return;
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk for each
     * playlist item, and marks the service's current track as playing, streaming or paused; it
     * returns whether any record changed so onPostExecute can redraw the rows. The activity field
     * must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Shoutcastradio_1586285433_92519f2b46 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final AudioService playerService = activity.audioService;
            Playlist currentPlaylist = activity.playlist;
            boolean needSyncUI = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With caching disabled, every downloaded flag is cleared below, because each file
                // check is combined with this value.
                boolean playbackRequiresStorage = CacheSettings.isCacheEnabled();
                boolean isDownloading = CacheSettings.isAutoDownloadEnabled();
                if (playerService != null) {
                    final boolean isPlaying = currentPlaylist.isSamePlaylist(playerService.getPlaylist());
                    // When the service plays another list, currentTrack is the empty item, so no
                    // row counts as current.
                    AudioItem currentTrack = isPlaying ? playerService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each step, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String playlistTrack = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.containsItem(playlistTrack)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistTrack);
                                // Example: a record says downloaded but its file was deleted, so
                                // the flag is cleared and the row redrawn.
                                if (cacheItem.downloaded) {
                                    if (!(playbackRequiresStorage && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(playlistTrack, false);
                                        needSyncUI = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (playbackRequiresStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistTrack, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.NONE);
                                    }
                                    needSyncUI = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items are downloaded unless they
                                // are live streams or not downloadable.
                                if (isDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track becomes STOPPED.
                                    activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.STOPPED);
                                    needSyncUI = true;
                                }
                            }
                            // The current track's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it as it is.
                            if (isPlaying && isCurrentTrack) {
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.PLAYING);
                                    }
                                    needSyncUI = true;
                                } else if (playerService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.PAUSED);
                                    needSyncUI = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file reconciliation runs, with the same
                    // rules as above.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String playlistTrack = item.uri;
                            if (activity.audioCacheService.containsItem(playlistTrack)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistTrack);
                                if (cacheItem.downloaded) {
                                    if (playbackRequiresStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A downloaded item whose file is present needs no change
                                        // and does not trigger a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(playlistTrack, false);
                                } else {
                                    // Records neither flagged as downloaded nor in state
                                    // DOWNLOADED are left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (playbackRequiresStorage && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(playlistTrack, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistTrack, CacheItem.CacheState.NONE);
                                    }
                                }
                                needSyncUI = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return needSyncUI;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needSyncUI = (Boolean) result;
            // A cancelled task never touches the list; otherwise rows are redrawn only when
            // something changed.
            if (!isCancelled() && needSyncUI && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect it stores the cache service, selects audio_cache.dat, merges this screen's own
     * cache file into it, and starts a CacheSyncTask for the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Shoutcastradio_1586285433_92519f2b46_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1586285433_92519f2b46.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            // Losing the service only clears the flag and pendingDialogTask; audioCacheService
            // keeps its last reference.
            cacheBound = false;
            pendingDialogTask = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded playlist becomes the
     * screen's playlist and is passed to the audio service, a missing saved playlist triggers
     * expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed against the old playlist, before it is replaced: true when the service
                // has no playlist or plays the same one, in which case it is handed the new list
                // again below.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist always starts with repeat off and the stored shuffle mode,
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist travels through the manager's static current playlist, not through
                // the intent; a null value leaves everything unchanged.
                Playlist newPlaylist = Shoutcastradio_1586285433_92519f2b46_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track on the new list before
                    // the list is shown.
                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    // Only the loaded path saves again here; the expanded path below does not.
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    // Start the blink of the Pause button.
                    if ( audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }

            // No usable saved playlist, so it is rebuilt from the resource arrays.
            if ( "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                startPlaylistExpand();
                return;
            }

            if ( "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Shoutcastradio_1586285433_92519f2b46_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress ends even when no playlist came back.
                hideRefreshAction();
                return;
            }

            if ( "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
                return;
            }

            if ( "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String playlistStatusName = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    // Only ERROR_EXPANDING ends the refresh progress; the status name must match a
                    // PlaylistStatus constant or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                return;
            }

            if ( "com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action) ) {
                return;
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; null is never new. Example:
     * lastBadHtml null and uri "u" give true; lastBadHtml "u" and uri "u" give false.
     */
    private boolean isNewHtml(String htmlAdded)
    {
        if ( htmlAdded != null ) {
            return !htmlAdded.equals(lastBadHtml);
        }
        return false;
    }

    /**
     * Ends a lookup and shows its result: task and pending item are cleared on the calling thread,
     * then a posted runnable removes progress dialog 3, fills the track-info fields and shows
     * dialog 2, which onPrepareDialog fills from them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;
        if ( mainHandler != null ) {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing dialog 3 discards it, so the next lookup gets a freshly created
                    // progress dialog.
                    removeDialog(3);
                    String infoText = "";
                    // Null info, or the empty instance compared by identity, gives a title-only
                    // dialog with no stream section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title is added after a blank line: the item title, two
                        // line separators, then the song title.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;
                        // Status 0 reads as offline and anything else as online; the listener
                        // counts, peak, maximum and bitrate follow on separate lines.
                        infoText = getString((info.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = infoText;
                    // Artist, album and year are emptied so their sections are hidden for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which reads the fields set above.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    TrackInfoTask trackInfoTask;

    /**
     * Applies a shuffle mode to the screen's playlist and the service's playlist, persists its
     * name in the audio preferences for getShuffleMode, and shows the toast text when it is not
     * empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back by getShuffleMode through valueOf, so a
                // stored name must stay a valid constant.
                editor.putString(pref_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern for the repeat mode; the service is set through setRepeatMode rather than
     * through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(pref_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reusing one Toast means rapid toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String text)
    {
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
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener( cancelListener )
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the fully mounted state counts; a read-only mount does not.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? true : false;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as telephony present; only a phone type of NONE means
        // no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows exactly one of play and pause: pause only while playing and while the service plays
     * this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        final boolean isPlayingAndPlaylist = isPlaying && isPlayingPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null) {
            if (isPlayingAndPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            if (isPlayingAndPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFilePresent(String path)
    {
        // Cache-relative names are resolved through the cache service; with no service or an empty
        // name the file counts as absent.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands the playlist to the audio service, keeping the current track of the
     * service's playlist when both describe the same list.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compared with the playlist field, which the receivers have already set to
                // loadedPlaylist; an equal list needs no index search.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A different list is left to the service untouched, and the method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the service's current
                    // item; otherwise that item is searched in the loaded list, first as an item
                    // and then by uri. Example: the service plays X at index 4, the reloaded list
                    // has X at 2, so index 2 is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list leaves the list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The loaded list takes over the service's playback state, and from here it
                // becomes the service's playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ends the pause blink and makes the time visible again, since the blink may have stopped on
     * its hidden phase; nothing happens while timeView has not been looked up.
     */
    private void stopBlinking()
    {
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AsyncLoadTask pendingDialogTask;

    /**
     * Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog of a lookup;
     * each is created here once and refilled in onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch( id )
        {
            case 2: {
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its text views and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing with OK or back clears the flag, so the dialog is not
                                // saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup, interrupting it, and removes dialog
                        // 3 so the next showDialog(3) creates it again and starts a fresh lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Fills the dialogs each time they show: id 2 from the track-info fields, id 3 by starting the
     * lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch( id )
        {
            case 2: {
                // Each section's heading, divider and text are shown only when its field is
                // non-empty and hidden otherwise, so a stream's dialog shows only title, stream
                // info and description.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleText != null) {
                        // An empty or null title shows the track_has_no_title text.
                        trackTitleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final View content = scrollView;
                                // The scroll is posted so it runs after layout, when the content
                                // height is known and the saved offset can be reached.
                                content.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                // Showing dialog 3 is what starts a lookup, so pendingTrack must be set before
                // showDialog(3).
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // Live streams fetch stream info only for a uri other than lastBadHtml; a
                    // matching uri shows the dialog right away with empty info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            StreamInfoTask.DownloadCallback cb = new ShoutcastInfoDownloadCallback(this, item);
                            trackInfoTask = new StreamInfoTask(cb);
                            trackInfoTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Other items get a task chosen by where the item lives, with a callback
                        // bound to this screen and the item.
                        pendingTrack = item;
                        final AudioItem trackWithInfo = item;
                        TrackInfoCallback cb = new TrackInfoDialogCallback(this, item);

                        // Assets are opened inside the playlist's folder when it has one. Example:
                        // folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        if (trackWithInfo.isAsset()) {
                            trackInfoTask = new AssetInfoTask(cb);
                            try {
                                String assetId = trackWithInfo.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetId = folder + "/" + assetId;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetId);
                                trackInfoTask.execute(afd);
                            } catch (IOException exVent) {
                                exVent.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowPendingInfoRunnable(this, item));
                                }

                            }
                        } else {
                            trackInfoTask = new RemoteInfoTask(cb);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, a posted runnable handles the error case.
                    if ( mainHandler != null ) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }

                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Shuffle and repeat modes live in a preferences file with a fixed name, unlike the list
     * position, which getPreferences keeps per activity.
     */
    private SharedPreferences getAudioPreferences()
    {
        final String pref_KEY = "com.mivorio.dev335074.app379109.AudioActivity";
        return getSharedPreferences(pref_KEY, MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored mode, then the screen playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeName = prefs.getString(pref_PLAYLIST_MODE, null);
            if (modeName != null) {
                // A stored name that matches no constant makes valueOf throw.
                shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
            }
        }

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
     * -1 means no explicit track to start.
     */
    private int autoPlayTrack = -1;

    /**
     * Scrolls to the index saveListPosition stored in this activity's preferences, or to the top
     * when none is stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(pref_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
     * and current index, in this activity's preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(pref_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(pref_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(pref_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound, a playlist exists, and both describe the same list.
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system settings needs a special grant checked here; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Saves the track-info and status state under the keys onCreate reads. The scroll offset is
     * read from the live dialog only while it is open; otherwise no offset is saved and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration-change teardown; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio and cache services and registers the three receivers, each only when not
     * already done, then syncs the player views with whatever service is already known.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // The binding flag stays set until onStop, so repeated onStart calls without a stop do not
        // bind twice.
        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this,
                    AudioService.class);
            // Player type 3 matches the value set on the service wherever it is handed a playlist.
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if ( !cacheBound ) {
            final Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // The flag takes bindService's return value, true once the bind request is accepted;
            // onServiceConnected sets it again.
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop nulls the field
        // after unregistering, so each start registers it once.
        if ( audioReceiver == null ) {

            // Register to get notified of state changes
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if ( ringtoneReceiver == null ) {

            // Register to get notified of ringtone set
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if ( playlistReceiver == null ) {

            // Register to get notified of state changes
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On a first start the service is not known yet and this does nothing; playerConnection
        // syncs again on connect.
        syncPlayerUi();
    }

    /**
     * On connect it stores the service, syncs the views, starts the blink if the service is paused
     * on this list, reconciles the two playlists and makes the auto-play decision.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName componentName, IBinder iBinder )
        {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if ( blinkController != null ) {
                        blinkController.start();
                    }
                }
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the screen's playlist. One
                // with the same list gives its instance to the screen and the adapter, so index
                // and state are shared. A different list stays with the service.
                final boolean serviceHasNoList = servicePlaylist == null || servicePlaylist.size() == 0;

                if ( !serviceHasNoList ) {
                    if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Same auto-play rule as in updatePlaylistView; whichever runs first with both
                // playlist and service present consumes the request.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !sameAsService);
                if ( autoPlayTrack >= 0 ) {
                    if ( mayStart ) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    if ( mayStart ) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName componentName )
        {
            // Only the flag is cleared; the service reference is kept.
            serviceBound = false;
        }
    };


    /**
     * Undoes onStart: stops the progress updater, saves the playlist, cancels the cache task,
     * unbinds both services and unregisters the receivers, then forgets the cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (timeView != null)
        {
            timeView.removeCallbacks(progressUpdater);
        }

        if ( playlistExpandable ) {
            // No save while the manager is still saving or expanding.
            if ( !Shoutcastradio_1586285433_92519f2b46_PlaylistManager.isSavingOrExpanding(Shoutcastradio_1586285433_92519f2b46.this) ) {
                savePlaylist();
            }
        }

        if ( cacheTask != null ) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if ( serviceBound || serviceBinding ) {
            unbindService( playerConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are looked up again on their next use, and the refresh progress ends.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }


    /**
     * When the playlist is expandable, a restart refreshes it from the manager's state: EXPANDED
     * expands again, SAVED loads anew with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable ) {
            AdHelper.resume();
            PlaylistStatus status = Shoutcastradio_1586285433_92519f2b46_PlaylistManager.getStatus(Shoutcastradio_1586285433_92519f2b46.this);
            if ( status == PlaylistStatus.EXPANDED ) {
                startPlaylistExpand();
            } else if ( status == PlaylistStatus.SAVED ) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled, and the pending item and service reference are dropped
        // before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles toolbar items; any left unhandled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch ( menuItem.getItemId() )
        {
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Both shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            case R.id.refresh: {
                // The scroll position is stored first, since expanding replaces the playlist and
                // updatePlaylistView then restores the position from preferences.
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1586285433_92519f2b46");
                handled = true;
                break;
            }

            // Share text precedence: the service's now-playing text (unless it is no_track) plus
            // the uri of a remote item; then the playlist's current item through describeItem;
            // then a fallback listening_to text.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = describeItem(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    // The fallback formats listening_to with the value ColorResolver.resolve
                    // returns for themeColor.
                    nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Context items use the list position as item id and the action as group id. Track info, share
     * and the sound types come from onCreateTrackMenu; groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        final int itemId = menuItem.getItemId();
        // Items without a position go straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();
        if (groupId == Menu_State) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    // pendingTrack must be set before showDialog(3), whose onPrepareDialog starts
                    // the lookup for it.
                    pendingTrack = item;
                    showDialog(3);
                }
            }
            return true;
        }

        boolean logPlay = false;

        switch (groupId) {
            // Each sound type first needs the write-settings grant and then the storage
            // permission; the number passed is the type that ensureStoragePermission maps to a
            // setAudioAs type.
            case Menu_RingtoneGroupId:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case Menu_NotificationGroupId:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case Menu_AlarmGroupId:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case Menu_ShareGroupId:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            String text = describeItem(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorResolver.resolve(this, themeColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

            // Group 11 downloads a track with autoplay: a play intent for the audio service,
            // carrying index, player type, playlist id, manager prefix and title, is wrapped in a
            // PendingIntent that the cache service receives as its autoplay intent.
            case 11: {
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so one
                        // built for another track does not replace it.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1586285433_92519f2b46_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that loads this screen's
                        // saved playlist.
                        Intent loadIntent = Shoutcastradio_1586285433_92519f2b46_PlaylistManager.createLoadIntent(this,
                                "Shoutcastradio_1586285433_92519f2b46_playlist.json");
                        playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent no download starts and an error toast is shown
                        // instead.
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts it with the same autoplay data.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Group 12 downloads without playing, directly or through a DOWNLOAD intent.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;
            }

            // Group 13 cancels a download only while the cache service is bound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 both play the row and count as a play.
            case 14:
            case 15:
                playTrack(itemId);
                logPlay = true;
                break;

            // Group 16 pauses, and group 17 below stops, only when the row is the current track of
            // the list the service is playing.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Group 18 rewinds the row's stored progress to 0 and also stops playback when the row
            // is the service's current track; rows are redrawn when anything changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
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

            // Group 19 deletes the cached file, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }

        // Only groups 11, 14 and 15 record a play.
        if (logPlay) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285433_92519f2b46");
        }

        return true;
    }

    /**
     * Builds the toolbar menu and decides whether the share and refresh items exist; the refresh
     * item is remembered so refresh progress can be shown on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress asked for before the menu existed is shown now.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the menu is there; otherwise remembers the
     * request in progressWhenReady. Example: onCreate finds an expansion running before the menu
     * exists, so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view if there is one and drops any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        final LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    /**
     * Dispatches the player buttons by view id.
     */
    @Override
    public void onClick(View view)
    {
        final Intent intent;

        if ( view == null )
            return;

        final int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                // Play hands the screen's playlist to the service and plays its current index, or
                // 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1586285433_92519f2b46");
            }
            return;
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            return;
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            return;
        } else if ( id == R.id.prev ) {
            // Previous and next go through the service when it plays this list; otherwise only the
            // screen's playlist index moves and the rows are redrawn.
            if ( isPlayingPlaylist() ) {
                intent = new Intent( audioService.getPrevAction(), null, this, audioService.getClass() );
                startService(intent);
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG )
                            .show();
                }
            }
            return;
        } else if ( id == R.id.next ) {
            if ( isPlayingPlaylist() ) {
                intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService(intent);
            } else {
                if ( playlist != null ) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG )
                            .show();
                }
            }
            return;
        } else if ( id == R.id.indicator_shuffle ) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on) ) ;
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off) );
            }
        } else if ( id == R.id.indicator_repeat ) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode currentRepeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch ( currentRepeatMode ) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song) );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs) );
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
     * Hands a track to SetRingtoneService once every check passes: external storage mounted,
     * playlist and item present, not a live stream, and telephony present for a ringtone (type 1).
     * The type must be 1, 2 or 4, the values ringtoneTypeName accepts.
     */
    private void setAudioAs(int trackPosition, int ringtoneType)
    {
        String errorMessage = null;

        if ( isExternalStorageMounted() ) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
                if (item != null) {
                    // Live streams cannot be set; the message names the sound type.
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                    } else {
                        if (!hasTelephony() && ringtoneType == 1) {
                            errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                            // Success returns here, so the toast below is only reached when a
                            // check failed.
                            return;
                        }
                    }
                } else {
                    // A missing item or playlist shows its own toast and leaves errorMessage null.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            errorMessage = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
        }

        if (errorMessage != null && errorMessage.length() > 0) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    private TextView trackTitleView;
    /**
     * Last text put into the title; saved in the bundle and compared with no_track when the player
     * stops.
     */
    private String statusText;

    /**
     * Records the text and shows it, looking the title view up on first use.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Maps setAudioAs types to their display names: 1 ringtone, 2 notification sound, 4 alarm
     * sound; any other value throws.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int type = 0;
        switch (ringtoneType) {
            case 1:
                type = R.string.ringtone;
                break;
            case 2:
                type = R.string.notification_sound;
                break;
            case 4:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(type);
    }

    /**
     * Brings the player views in line with the service, but only when it plays this screen's
     * playlist.
     */
    private void syncPlayerUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only while the view is not cached, which is the case after
                // playTrack, after onStop and on a fresh start.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 shows "0:00".
                setTimeText(pos != -1
                        ? TimeFormat.format(pos)
                        : "0:00");

                if ( audioService.isPlaying() && timeView != null ) {
                    // Any earlier post is removed first so only one updater chain runs; the next
                    // update fires a second later.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }

            } else {

                setTimeText("0:00");

            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * -1 takes the primary color from the toolbar theme, leaving it unchanged when the theme has
     * none; any other value is used directly. The color then tints play, pause and stop and colors
     * the title and time text.
     */
    private void applyThemeColor(int themeColor)
    {
        if ( themeColor == -1 ) {
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if ( styleId != 0 ) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            primaryColor = themeColor;
        }

        toolbarColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The toolbar color is the toolbar theme's second color, or the control color.
            toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if ( playIcon != null ) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if ( pauseIcon != null ) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if ( title != null ) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView)findViewById(R.id.time_current);
        if ( time != null ) {
            time.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if ( stopIcon != null ) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Publishes the playlist as the manager's current playlist and asks the manager to save it to
     * this screen's JSON file; the PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "com.mivorio.dev335074.app379109.Shoutcastradio_1586285433_92519f2b46.PlaylistManager.action.SAVE",
                null,
                Shoutcastradio_1586285433_92519f2b46.this,
                Shoutcastradio_1586285433_92519f2b46_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1586285433_92519f2b46_playlist.json");

        Shoutcastradio_1586285433_92519f2b46_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A theme color other than -1 becomes the controls background; the primary color is then
     * applied, with -1 meaning the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int primaryColor)
    {
        LinearLayout controlLayout;
        if ( themeColor != -1 ) {
            controlsBackgroundColor = themeColor;
            controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    @Override
    protected void setContentView()
    {
        // The layout in which this class looks up the list, the controls stub and the ad
        // container.
        setContentView(R.layout.audio_main);
    }

    /** For the extracted track-info callbacks, at the point where the lookup is over. */
    static void saveListPosition(Shoutcastradio_1586285433_92519f2b46 owner)
    {
        // After this, onSaveInstanceState stores no pending item, and a new Menu_State selection
        // starts a fresh lookup.
        owner.trackInfoTask = null;
        owner.pendingTrack = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    static void syncPlayerUi(Shoutcastradio_1586285433_92519f2b46 owner)
    {
        owner.trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to restore before the dialog shows. */
    static void restoreListPosition(Shoutcastradio_1586285433_92519f2b46 owner)
    {
    }

    /**
     * Each tick flips the time view between visible and invisible; the timing belongs to
     * BlinkController, and stopBlinking makes the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null) {
                timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Refreshes the time and the seek bar from the service position and reposts itself every 1000
     * ms while the service plays, on the seek bar when present or on the time view otherwise; once
     * playback stops the chain ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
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

    /**
     * Sets the time text, looking the view up on first use.
     */
    private void setTimeText(String text)
    {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Key in this activity's own preferences.
     */
    private static final String pref_LIST_INDEX = "listIndex";

    /**
     * Written by saveListPosition next to the list index.
     */
    private static final String pref_PLAYER_STATE = "playerState";
    private static final String pref_CURRENT_TRACK = "currentTrack";

    /**
     * Keys in the audio preferences file for the shuffle and repeat mode names.
     */
    private static final String pref_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String pref_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context menu group ids for the opt-in entries, read back in onContextItemSelected.
     */
    private static final int Menu_RingtoneGroupId = 1;
    private static final int Menu_NotificationGroupId = 2;
    private static final int Menu_AlarmGroupId = 3;
    private static final int Menu_ShareGroupId = 4;

    /**
     * Group of the Track info entry.
     */
    private static final int Menu_State = 6;

    /**
     * Request code of the settings screen opened by requestWriteSettings, matched in
     * onActivityResult.
     */
    private static final int Menu_ManageWriteSettings = 50;
}
