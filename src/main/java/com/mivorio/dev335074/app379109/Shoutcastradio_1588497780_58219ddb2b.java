/*
 * Shows a fixed radio playlist in a list with play, pause and stop controls, and hands playback to
 * AudioService and cache bookkeeping to AudioCacheService. onCreate builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of that. The service
 * connections and receivers keep the activity's playlist and the service's playlist in step, and
 * may auto-play a track once. The pendingType/pendingIndex pair and pendingItem carry a ringtone
 * request or a track-info lookup across permission prompts, the system settings screen and managed
 * dialogs 2 and 3.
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

public class Shoutcastradio_1588497780_58219ddb2b extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {

    private static boolean sVerbose = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView timeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Placeholder until applyTheme runs; onCreate always calls applyTheme(-1), which replaces it
     * with the toolbar theme's primary color when that theme exists.
     */
    private int themeColor = -536870913;
    /**
     * Derived from themeColor in applyTheme, using the toolbar theme's secondary color when a
     * toolbar theme is found.
     */
    private int tintColor = -536870913;
    private int swatchColor;
    /**
     * -1 means not resolved yet; onCreate fills it from ColorResolver, and the share fallbacks
     * pass it back to ColorResolver.resolve(this, accentColor).
     */
    int accentColor = -1;
    /**
     * Set as soon as bindService is called for audioConnection, before the connection arrives, so
     * onStart does not bind twice and onStop still unbinds a binding that never connected.
     */
    private boolean bindRequested = false;
    /**
     * The next three flags gate both the context menu entries in onCreateTrackMenu and their
     * handling in onContextItemSelected, so an entry can't act unless its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry (context group 4), while shareVisible below only controls
     * the toolbar share action.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * Request kind for a pending ringtone change: 1 ringtone, 2 notification sound, 3 alarm sound;
     * -1 means no request. It doubles as the runtime permission request code.
     */
    private int pendingType = -1;
    /**
     * Playlist position for the pending ringtone request; -1 when none. Both fields are reset
     * together on every cancel, deny or completion path.
     */
    private int pendingIndex = -1;

    /**
     * Created with the activity on the main thread, so posted runnables (the track-info dialog
     * switch) run on the UI thread.
     */
    private final Handler handler = new Handler();
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private int lastRotation = -1;
    /**
     * True when the resource playlist must be expanded by the playlist manager service; it also
     * makes onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    private String statusText;
    /**
     * True only on a fresh launch not started from a notification; the first time the audio
     * service and playlist are both available, track 0 plays, and then it is cleared.
     */
    private boolean startFromFirst;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the toolbar keeps the refresh action; it is set only for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Held only while the refresh action is in the menu, so the progress methods can expand or
     * collapse its action view.
     */
    private MenuItem refreshItem;
    private Playlist playlist;

    /**
     * True while dialog 2 (track info) is showing; its OK and cancel handlers clear it, and it is
     * saved in the instance state so the dialog is filled again after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The trackInfo* strings hold what dialog 2 displays; setTrackInfo writes them and
     * onPrepareDialog hides each section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null means a lookup is in flight or about to start
     * when dialog 3 is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; cancelled by the progress dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNotLastBad: a live stream with this uri gets no stream lookup and shows
     * empty stream info straight away.
     */
    volatile String lastBadHtml;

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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1588497780_58219ddb2b_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Set from the binder on connect and cleared only in onDestroy, so most methods check it for
     * null before use.
     */
    private AudioService audioService;
    private boolean audioBound;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Started after each cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AsyncLoadTask cacheLoader;
    /**
     * Runs on each audio service connection: it syncs the UI, reconciles the two playlists, then
     * consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder keeps the service behind serviceRef; get() can return null, which the
            // later audioService checks allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // Brings title, time and play/pause buttons up to date with whatever the service is
            // already doing.
            refreshPlaybackUi();

            // A service paused on this playlist gets a blinking time display, matching the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null) {
                if (isCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // When the service already holds a non-empty playlist that is the same as this one,
            // the activity adopts the service's copy so both share current index and state; when
            // the service holds nothing, this playlist is handed over. A non-empty different
            // playlist is left in the service untouched.
            if (playlist != null && audioService != null) {
                Playlist aPlaylist = audioService.getPlaylist();
                if (aPlaylist != null && aPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(aPlaylist)) {
                        playlist = aPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(aPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto-play may start only when the service is stopped, or paused on another
                // playlist, so a track paused on this playlist is not restarted.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over startFromFirst; both requests
                // are consumed even when canStart is false, so they fire at most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                } else if (startFromFirst) {
                    if (canStart) {
                        playTrack(0);
                    }
                    startFromFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Runs on each cache service connection: it loads the cache index, merges in this activity's
     * own cache file, and only then starts the background sync so that the sync sees the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Shoutcastradio_1588497780_58219ddb2b_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's fields from its background thread, so the reference
            // must be set before execute().
            cacheSyncTask.activity = Shoutcastradio_1588497780_58219ddb2b.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Each run flips the time text between hidden and shown; blinkOn starts false, so the first
     * run hides it. Nothing flips while timeView is null, and the phase persists across
     * start/stop.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        private boolean blinkOn = false;

        @Override
        public void run() {
            if (timeView != null) {
                if (blinkOn) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's playlist (which
     * may be separate objects), then persists the enum name under PLAYLIST_MODE, where
     * getShuffleMode reads it back with valueOf. A null or empty toast string shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastString) {

        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist aPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                // commit() writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                ed.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * Repeat mode goes to the service through setRepeatMode rather than a field, then to the local
     * playlist, then to preferences under REPEAT_MODE. Playlist load and expand broadcasts reset
     * the local playlist to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                ed.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * Entry point for setting a track as ringtone, notification or alarm sound once write-settings
     * access is known. Without storage permission it asks (with a confirm dialog first when
     * rationale is due) and the result arrives in onRequestPermissionsResult, with type as the
     * request code. With permission it acts at once. Types other than 1 to 3 do nothing beyond
     * clearing the pending pair.
     */
    private void setAsWithPermission(int type, final int nIndex) {
        pendingType = type;
        pendingIndex = nIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses pendingType, not the parameter, as request code; they are
                                // equal here, since the field was just set from it.
                                ActivityCompat.requestPermissions(Shoutcastradio_1588497780_58219ddb2b.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Negative button and any other choice drop the pending request,
                                // just as the cancel listener below does.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(msg, l, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the request kind onto RingtoneManager types; the same mapping appears in
                // onRequestPermissionsResult.
                case 1:
                    setAsRingtone(nIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(nIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(nIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * Builds share text for one item. With a title, the non-empty parts are appended in brackets
     * in the order album, artist, year, comma-separated, for example "Song (Album, Year)" or "Song
     * (Artist)"; remote items then get a space and their uri. Without a title the uri alone is
     * used, or an empty string. The result always passes through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Only remote items carry their uri in the text; local and asset items are
                // described by metadata alone.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * Final step of a track-info lookup: clears the in-flight state, then on the UI thread
     * replaces progress dialog 3 with info dialog 2. removeDialog discards dialog 3 so the next
     * lookup creates and prepares it afresh.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    // A new lookup always opens at the top; only a recreated activity restores a
                    // saved offset.
                    trackInfoScrollY = 0;

                    // Must be true before showDialog(2), because onPrepareDialog fills the view
                    // only when this flag is set.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBad(item.uri);
                }
            });
        }
    }


    /**
     * Fills the dialog fields from the item and optional stream info. ShoutcastInfo.empty() is
     * matched by identity as "no info". With info, the title becomes the item title, a blank line,
     * then the current song, unless the song title is empty; the stream text lists online status
     * (status != 0 means online), current and unique listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always cleared, so their dialog sections are hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String scResult;
        if (info != null && info != ShoutcastInfo.empty()) {
            String ls = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + ls + ls + info.getSongTitle() : item.title;

            scResult = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls;
            scResult += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + ls;
            scResult += getString(R.string.metadata_peak_listeners, info.peakListeners) + ls;
            scResult += getString(R.string.metadata_max_listeners, info.maxListeners) + ls;
            scResult += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            scResult = "";
        }
        trackInfoShoutcast = scResult;

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }


    /**
     * The same listener receives both buttons, so it must switch on the which argument; back or
     * outside-touch dismissal goes to the cancel listener, not the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }


    /**
     * Shows pause instead of play only when asked and the service is working on this playlist;
     * otherwise play is shown. The buttons are looked up lazily because onStop does not keep them
     * valid across views.
     */
    private void updateControls(boolean jumpToPlaying) {
        boolean showPause = jumpToPlaying && isCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * False for a null uri, so items without a uri never get a stream lookup.
     */
    private boolean isNotLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** For the extracted track-info callbacks: the lookup is over. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to do before the dialog shows. */
    void refreshTrackInfo() {
    }



    /**
     * Asks the user to grant write-settings access on the system screen; the result returns to
     * onActivityResult with request code 50, which resumes through setAsWithPermission using the
     * saved pending pair. Cancelling the confirm dialog drops the request.
     */
    private void requestWriteSettings(int type, final int nIndex) {
        pendingType = type;
        pendingIndex = nIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen needs the app's own package as a package: uri to
                        // open the right entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(msg, l, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }


    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it. Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    /**
     * Polls the service position and redraws seek bar and time; it reposts itself every 1000 ms
     * only while the service reports playing, so it ends by itself on pause or stop. A position of
     * -1 means none and shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                        // The chain runs on the seek bar when there is one, else on the time view;
                        // refreshPlaybackUi and onStop remove it from timeView.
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
     * themeColor -1 asks for the toolbar theme's primary color; if no toolbar theme is found, the
     * previous themeColor stays. Any other value is used as given. The result tints the play,
     * pause and stop icons with SRC_IN, which keeps their shape and replaces their color, and
     * colors the title and time text.
     */
    private void applyTheme(int themeColor) {
        if (themeColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                // Get from theme
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }

        this.tintColor = this.themeColor;
        int id2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id2 != 0) {
            // Get from theme
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id2), this.themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks in order external storage mounted, playlist present, valid index, not a live stream,
     * and (for ringtones only) a phone radio, and shows a toast naming the first failure. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            Playlist p = playlist;
            if (p != null) {
                AudioItem item = (p.isValidIndex(position)) ? p.getItem(position) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean settingRingtone = type == RingtoneManager.TYPE_RINGTONE;
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs one.
                        if (hasCellularPhone() || !settingRingtone) {
                            Intent intent = new Intent(Shoutcastradio_1588497780_58219ddb2b.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", p.folder);
                            intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Looks the view up lazily, because onStop does not keep references; nothing happens if the
     * layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }


    /**
     * statusText is recorded even without a view, so the saved instance state and the Stopped
     * check in AudioServiceReceiver still see the latest text.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Marks the track current in the local playlist, then hands the whole playlist to the service
     * and sends a play intent with the index. Nothing is sent when the adapter has no item at that
     * index or the service is not bound yet. recyclerView must already exist, as onCreate ensures.
     */
    private void playTrack(int nIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(nIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(nIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", nIndex);
            startService(intent);

            // Dropping the cached title view makes refreshPlaybackUi write the new now-playing
            // title, since it sets the title only when titleView is null.
            titleView = null;
            if (!audioBound) {
                bindRequested = true;
                // Binding with the play intent starts the connection; audioConnection then runs
                // refreshPlaybackUi itself.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }


    /**
     * Before API 23 there is no runtime write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }


    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
     * disables ringtone setting.
     */
    private boolean hasCellularPhone() {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Only the three RingtoneManager types are accepted; any other value throws, and the callers
     * in this class pass only these three.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }


    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles playlist manager results. For LOADED and EXPANDED the manager's playlist replaces
     * the local one with repeat forced OFF and the saved shuffle mode, is synced into the service,
     * and refreshes the list. NOT_LOADED triggers an expand from resources. Of the remaining
     * actions only ERROR is handled; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old local playlist; a service without a playlist also counts as same.
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.getPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current index and state into the
                    // new list before the adapter draws it.
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    // A freshly loaded list is written back at once; the expand branch skips this
                    // because startPlaylistExpand asks the manager to save after expanding.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Sync status
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist aPlaylist = Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.getPlaylist();
                if (aPlaylist != null) {
                    playlist = aPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Expansion is over, so the refresh spinner stops whether or not a playlist came
                // back.
                stopRefreshProgress();
            } else if (!"com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a string that is not an exact PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expand failure matters here: it stops the refresh spinner; other
                        // statuses are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Background reconciliation of the cache index with the files and playback state. The activity
     * field must be set before execute(); doInBackground reads the activity's playlist and
     * services from the worker thread and returns whether any entry changed, and onPostExecute
     * then redraws the list on the UI thread. The per-item loop stops early once the task is
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1588497780_58219ddb2b activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final AudioService playerService = activity.audioService;
            Playlist aPlaylist = activity.playlist;
            boolean changed = false;
            if (aPlaylist != null && activity.cacheService != null) {
                // Downloaded files count only if caching is enabled; with caching off, every
                // downloaded flag below is cleared.
                boolean keepFiles = CacheSettings.isCacheEnabled();

                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem = null;
                if (playerService != null) {
                    boolean samePlaylist = aPlaylist.isSamePlaylist(playerService.getPlaylist());
                    currentItem = samePlaylist ? playerService.getCurrentItem() : AudioItem.empty();
                    // With a bound player, each cached item gets file checks, auto-download of
                    // QUEUED items, and play-state repair; the current item then gets the player's
                    // live state.
                    int count = aPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = aPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);

                                // A downloaded flag survives only if caching is on and the named
                                // file exists in the cache folder; otherwise the flag is cleared.
                                if (ci.downloaded) {
                                    boolean keepNonPersistent = keepFiles && (activity.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                    if (!keepNonPersistent) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = false;
                                    if (keepFiles && (activity.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(ci.fileName))).exists()) {
                                        keepDownloaded = true;
                                    }
                                    if (keepDownloaded) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = ci.state;

                                // With auto-download on, QUEUED items that are downloadable and
                                // not live streams are started now.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped player leaves the entry as
                            // it is.
                            if (samePlaylist && isCurrent) {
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
                    int count = aPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = aPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem ci = activity.cacheService.getCacheItem(url);

                                if (ci.downloaded) {
                                    boolean keepNonPersistent = keepFiles && (activity.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(ci.fileName))).exists();
                                    if (!keepNonPersistent) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepDownloaded = false;
                                    if (keepFiles && (activity.cacheService != null) && (ci.fileName != null) && (ci.fileName.length() > 0) && (new File(activity.cacheService.getFilePath(ci.fileName))).exists()) {
                                        keepDownloaded = true;
                                    }
                                    if (keepDownloaded) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (aPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean from doInBackground; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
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
     * Reacts to playback broadcasts, but only while the service is on this playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets progress to 0:00, shows play, ends any blinking with the time
                    // visible, and clears the title unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkController != null) {
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button and
                    // resets progress, before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkController != null) {
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing restarts the progress poller through refreshPlaybackUi and stops the
                    // pause blink.
                    case Playing:
                        refreshPlaybackUi();
                        updateControls(true);
                        if (blinkController != null) {
                            if (timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows play and blinks the time; the next Playing or Stopped state
                    // stops the blink.
                    case Paused:
                        updateControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's play state indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when there is one; the time text is always
                // updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingText = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; a non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already shows no-track.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTitleText(playingText);
            } else if (!"com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTitleText(status);
                }
            }
        }

    }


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
     * Share is pinned to the toolbar with its own icon when shareVisible, and removed otherwise.
     * The refresh action exists only when needRefreshAction is set; a spinner requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    /**
     * Menu actions. The shuffle entries return false after switching, so the base class also gets
     * the item; the others report handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding, so restoreScroll returns to it when
                // the new list arrives.
                saveState();
                startPlaylistExpand();
                Analytics.trackEvent("Radio", "Refresh", "Shoutcastradio_1588497780_58219ddb2b");
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus the uri of a remote
                // current item, then the playlist's current item, then a generic text built from
                // the accent color.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1588497780_58219ddb2b.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * A swatch of -1 means none, so the control bar keeps its background; the contrast color goes
     * to applyTheme, where -1 falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int contrast) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyTheme(contrast);
    }


    /**
     * Sets up views, restores saved state, then chooses how the playlist arrives: a manager load
     * or an in-place build from resources, or, while the manager is busy, waiting for its
     * broadcast. Services and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(Shoutcastradio_1588497780_58219ddb2b.this);
        setToolbarTitle(R.string.Shoutcastradio_1588497780_58219ddb2b_activity_title);

        // The control bar is inflated into the stub before the buttons are looked up;
        // setInflatedId(-1) keeps the id that the radio_controls layout gives its root.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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

        if (accentColor == -1) {
            accentColor = ColorResolver.resolve(this);
        }

        // true while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores the track-info state saved by onSaveInstanceState; a pending item means a
        // lookup was in flight, which counts as pending track info.
        if (state != null) {
            trackInfoPending = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(extraAutoPlayTrack, -1);
            fromNotification = intent.getBooleanExtra(extraFromNotification, false);
        }
        // Auto-play from the first track only happens on a fresh launch; recreation and
        // notification launches keep the current playback.
        startFromFirst = state == null && !fromNotification;

        if (!Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded by the manager service; the LOADED or NOT_LOADED
            // broadcast continues the setup.
            playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588497780_58219ddb2b_track_types, R.array.Shoutcastradio_1588497780_58219ddb2b_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved copy up to 24 hours old is accepted (1000*60*60*24 = 86,400,000 ms); 0
                // is passed instead while track info is shown or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 1000 * 60 * 60 * 24 : 0;
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable list is built directly from the resource arrays and shown at
                // once, using the saved shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Shoutcastradio_1588497780_58219ddb2b/radio_playlist_20";
                expander = expander.fromResources(this,
                        R.array.Shoutcastradio_1588497780_58219ddb2b_track_files,
                        R.array.Shoutcastradio_1588497780_58219ddb2b_track_titles,
                        R.array.Shoutcastradio_1588497780_58219ddb2b_track_descriptions,
                        R.array.Shoutcastradio_1588497780_58219ddb2b_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        } else {
            // While the manager is still busy, only a fresh start needs to work out expandability;
            // a recreated activity already restored it from the saved state.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Shoutcastradio_1588497780_58219ddb2b_track_types, R.array.Shoutcastradio_1588497780_58219ddb2b_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyTheme(-1);
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, as when no row is bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1588497780_58219ddb2b");
    }


    /**
     * Group ids name the action and item ids carry the playlist position; onContextItemSelected
     * decodes both. The track-info entry appears only when the position has an item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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


    /**
     * Dispatches on the group id set in onCreateTrackMenu, with the item id as playlist position;
     * an id of -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 need write-settings access first; without it the request is
                    // parked and resumed from onActivityResult.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsWithPermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                // Falls back to a generic share text when the description comes
                                // back empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and opens progress dialog 3; the lookup itself starts in
                // onPrepareDialog for that dialog.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    // Download-then-play: a PendingIntent plays the track once the
                                    // download completes, and carries its own load-playlist
                                    // PendingIntent so the service can rebuild the playlist. Both
                                    // take fresh IdGenerator request codes, so PendingIntent does
                                    // not reuse an existing one with a matching intent.
                                    int requestId = IdGenerator.next();

                                    String title = item1.title;

                                    Intent autoPlay = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);

                                    autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", itemId);
                                    autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.getPrefix());
                                    if ((title != null) && !title.isEmpty()) {
                                        autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.createLoadIntent(this, "Shoutcastradio_1588497780_58219ddb2b_playlist.json");
                                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                                    autoPlay.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestId, autoPlay, 0);
                                    if (autoPlayPendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(item1.uri, false, true, autoPlayPendingIntent);
                                        } else {
                                            Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                            startService(intent);
                                        }
                                        Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1588497780_58219ddb2b");
                                    } else {
                                        Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri);
                                    } else {
                                        Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                        intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemId);
                    Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1588497780_58219ddb2b");
                    break;
                // Pause and stop apply only to the track that is current in the service's copy of
                // this playlist.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Shoutcastradio_1588497780_58219ddb2b.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1588497780_58219ddb2b.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Resets saved progress for a track; the current track is stopped first, and its
                // progress is then zeroed. Rows are redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                        boolean refresh = false;
                        if (reset) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                String key = playlist.getUri(itemId);
                                cacheService.setProgress(key, 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                String key = playlist.getUri(itemId);
                                cacheService.setProgress(key, 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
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


    /**
     * Asks the manager service to expand the playlist from the resource arrays. The manager is
     * given a new playlist with key, id and modes before the EXPAND intent, and
     * SAVE_AFTER_EXPANDING asks it to write the result to the JSON file; the outcome arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.action.EXPAND", null, getApplicationContext(), Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Shoutcastradio_1588497780_58219ddb2b/radio_playlist_20";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Playlist list = expander.build();
        Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.setPlaylist(list);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1588497780_58219ddb2b_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1588497780_58219ddb2b_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1588497780_58219ddb2b_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1588497780_58219ddb2b_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588497780_58219ddb2b_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }


    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit with the request;
     * the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588497780_58219ddb2b_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Named preference file for shuffle and repeat modes, separate from getPreferences(0), which
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Order of precedence: saved preference, then the local playlist's mode, then the service's,
     * then SEQUENTIAL. A saved string that is not a ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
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
     * Creates the adapter on first use and otherwise swaps its playlist, restores the list
     * position, then consumes any auto-play request with the same rules as audioConnection.
     * Without a playlist or service startFromFirst stays set, so the service connection can still
     * honour it.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, Shoutcastradio_1588497780_58219ddb2b.this, playlist, R.layout.audio_list_row_shoutcastradio_1588497780_58219ddb2b));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            startFromFirst = false;
        }
    }


    /**
     * Scrolls to the position saved by saveState, or to the top when none is saved.
     */
    private void restoreScroll() {
        SharedPreferences state = getPreferences(0);
        if (state != null) {
            int scrollTo = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollTo);
            }
        }
    }


    /**
     * True only when both exist and the service is playing from the same playlist as this screen.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Stores the first fully visible row (or 0 when none is fully visible), the playback state and
     * the current track in the activity's own preferences; restoreScroll reads listIndex back.
     */
    private void saveState() {
        if (layoutManager != null) {
            int startAt = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startAt == -1) {
                startAt = 0;
            }
            SharedPreferences state = getPreferences(0);
            if (state != null) {
                SharedPreferences.Editor ed = state.edit();
                if (ed != null) {
                    ed.putInt("listIndex", startAt);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    /**
     * Binds the audio service unless a bind is already pending, starts and binds the cache
     * service, and registers the three receivers once each; onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // startService keeps the cache service running beyond this binding, so downloads can
            // continue after onStop unbinds.
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }


    /**
     * On return from the background an expandable list is refreshed: re-expanded if the manager
     * last expanded it, reloaded if it last saved it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                startPlaylistLoad(maxAge);
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Keeps the list position current even if the process is killed while in the background.
        saveState();

        retainingInstance = false;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Cancels any running track-info lookup so it can't post its dialog switch after the activity
     * is gone.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Tears down in the reverse order of onStart. The playlist is saved unless the manager is
     * already saving, and the sync task is cancelled before the cache service is unbound.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        if (playlistExpandable) {
            if (!Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when the bind is only requested, so a connection still pending at onStop is
        // released too.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        // onStart always binds the cache service, so its binding is released even if the
        // connection has not arrived yet.
        unbindService(cacheConnection);
        cacheBound = false;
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

        // Dropped views are looked up again on demand, and a null titleView makes
        // refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    /**
     * The manager takes the playlist through its static setter, so it must be set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Shoutcastradio_1588497780_58219ddb2b.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Shoutcastradio_1588497780_58219ddb2b_playlist.json");
        Shoutcastradio_1588497780_58219ddb2b_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }


    /**
     * Hands a new playlist to the service while keeping its place. If the service holds a
     * different playlist, nothing changes. Otherwise the service's current index is reused, unless
     * it is -1 or no longer points at the service's current item; then that item is searched for
     * in the new list, first by item and then by uri. Example: the service's index 4 now holds a
     * different track, and its current track is found at 2 in the new list, so the new list's
     * index becomes 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceListCopy = audioService.getPlaylist();

            // Update status if the playlist is still there
            if (serviceListCopy != null) {
                Playlist.ensureInitialized();

                if (!serviceListCopy.isEqualTo(playlist)) {
                    if (!serviceListCopy.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceListCopy.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceListCopy.getItem(index), audioService.getCurrentItem())) {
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
                // The service's playback state is copied whenever it had a playlist, even when the
                // index step was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Redraws title, time and buttons from the service, only when it is on this playlist. The
     * title is written only when titleView is null, after playTrack or onStop. The poller is
     * removed before being reposted so that only one chain runs.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                String time;
                int pos = audioService.getPosition();
                if (pos != -1) {
                    time = TimeFormat.format(pos);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }


    /**
     * Control bar buttons. Play, pause and stop go to the service as intents; prev and next go to
     * the service when it is on this playlist, and otherwise move only the local playlist's index.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 without a playlist.
                        int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        Analytics.trackEvent("Radio", "Play", "Shoutcastradio_1588497780_58219ddb2b");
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
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Shoutcastradio_1588497780_58219ddb2b.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isCurrentPlaylist()) {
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
                            Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylist()) {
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
                            Toast.makeText(Shoutcastradio_1588497780_58219ddb2b.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist counts as OFF.
                    Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }


    /**
     * If the refresh menu item does not exist yet, the request is remembered and
     * onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshProgress() {
        boolean pendingStart = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pendingStart = false;
        }
        startProgressWhenReady = pendingStart;
    }


    /**
     * Also clears any deferred start, so a spinner for a finished refresh is not shown later.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }


    /**
     * Dialog 2 shows track info, dialog 3 is the progress indicator during a lookup. The inflated
     * info view is kept for onPrepareDialog and onSaveInstanceState.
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
                            public void onClick(DialogInterface dialog, int value) {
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
                        // Cancelling the lookup clears its state and removes the dialog, so the
                        // next request creates it again and onPrepareDialog starts a new task.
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


    /**
     * Dialog 2: fills the kept view from the trackInfo fields. Dialog 3: starts the lookup, so a
     * lookup runs on each showing of dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    final View view = trackInfoView;
                    // The title always shows, with a no-title placeholder when empty.
                    TextView nameView = (TextView) view.findViewById(R.id.title_text);
                    if (nameView != null) {
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        nameView.setText(text);
                    }
                    // Each of the following sections (artist, album, year, stream info,
                    // description) shows its heading, divider and text only when its value is
                    // non-empty, and hides all three otherwise.
                    View textHeading = view.findViewById(R.id.artist_heading);
                    View textLine = view.findViewById(R.id.artist_line);
                    TextView nameView2 = (TextView) view.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (nameView2 != null) {
                            nameView2.setText(trackInfoArtist);
                            nameView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (nameView2 != null) {
                            nameView2.setVisibility(View.GONE);
                        }
                    }
                    textHeading = view.findViewById(R.id.album_heading);
                    textLine = view.findViewById(R.id.album_line);
                    nameView2 = (TextView) view.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (nameView2 != null) {
                            nameView2.setText(trackInfoAlbum);
                            nameView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (nameView2 != null) {
                            nameView2.setVisibility(View.GONE);
                        }
                    }
                    textHeading = view.findViewById(R.id.year_heading);
                    textLine = view.findViewById(R.id.year_line);
                    nameView2 = (TextView) view.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (nameView2 != null) {
                            nameView2.setText(trackInfoYear);
                            nameView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (nameView2 != null) {
                            nameView2.setVisibility(View.GONE);
                        }
                    }
                    textHeading = view.findViewById(R.id.shoutcast_heading);
                    textLine = view.findViewById(R.id.shoutcast_line);
                    nameView2 = (TextView) view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (nameView2 != null) {
                            nameView2.setText(trackInfoShoutcast);
                            nameView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (nameView2 != null) {
                            nameView2.setVisibility(View.GONE);
                        }
                    }
                    textHeading = view.findViewById(R.id.description_heading);
                    textLine = view.findViewById(R.id.description_line);
                    nameView2 = (TextView) view.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (nameView2 != null) {
                            nameView2.setText(trackInfoDescription);
                            nameView2.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling waits for a post so it runs after layout; before
                                // layout the scroll view has no height to scroll within.
                                Runnable scroller = new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                };
                                scrollView.post(scroller);
                            }
                        }
                    } else {
                        if (textHeading != null) {
                            textHeading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (nameView2 != null) {
                            nameView2.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get a stream-info lookup unless the uri is the one recorded as bad;
                // that uri shows the dialog at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBad(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1588497780_58219ddb2b$15(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new Shoutcastradio_1588497780_58219ddb2b$16(this, item);
                // Assets are opened from the APK, under the playlist folder when there is one:
                // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileNamePath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            fileNamePath = folder + "/" + fileNamePath;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileNamePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1588497780_58219ddb2b$17(this, item));
                        }
                        return;
                    }
                }
                // Anything neither live nor an asset is read through its uri by RemoteInfoTask,
                // with the same callback as the asset case.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item means nothing to look up; a callback built with this activity is
            // posted instead.
            if (handler != null) {
                handler.post(new Shoutcastradio_1588497780_58219ddb2b$18(this));
            }
        }
    }


    /**
     * Request code 50 comes from requestWriteSettings: with access now granted, the parked request
     * resumes, and without it the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setAsWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 are the pendingType values passed as the request code; a granted first
     * result sets the sound for pendingIndex. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }


    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }


    /**
     * Keys match those read back in onCreate. The scroll offset is captured only while the info
     * dialog is up; otherwise no offset is stored, and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }


    /**
     * Created in onCreate; every receiver in this class is registered with it and not system-wide,
     * so only in-app broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static final String extraAutoPlayTrack = "AutoPlayTrack";
    private static final String extraFromNotification = "fromNotification";
    /**
     * Track to play once the service and playlist are ready, taken from the launch intent; -1
     * means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
}
