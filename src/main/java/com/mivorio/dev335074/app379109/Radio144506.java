/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService from it: the play,
 * pause, stop, previous and next controls, list taps and context-menu entries become intents to
 * the service, and the service's state comes back as local broadcasts that update the title, time
 * display, seek bar and rows. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded, expanded and saved by Radio144506_PlaylistManager, whose results
 * arrive through PlaylistManagerReceiver. onStart binds the audio and cache services and registers
 * three receivers, and onStop releases all of them. When the cache service connects, CacheSyncTask
 * brings each row's cache state into line with the files on disk in the background. Track info
 * runs through progress dialog 3 and then info dialog 2, and ringtone requests pass through
 * write-settings and storage-permission prompts, which remember what was asked in pendingType and
 * pendingIndex.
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

public class Radio144506 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is created. It is saved in instance
     * state, so a recreated screen keeps spinning.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it when the
     * playlist is expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 is on screen. The OK button and cancel clear it, and it is saved so
     * that a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The running info fetch. It is cancelled when progress dialog 3 is cancelled or the screen is
     * destroyed, and nulled by showTrackInfo once a result has arrived.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The trackInfo strings are written by fillTrackInfo and read by onPrepareDialog for dialog 2.
     * All of them are saved in instance state so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is read from the live view in onSaveInstanceState,
     * restored in onCreate and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the fetch, and it is cleared once the result is handed
     * over or the fetch fails.
     */
    AudioItem trackInfoItem;
    /**
     * Uri of the last stream whose info page failed with error code -1 or -3. It is written from
     * the task's error callback, and isNewHtml uses it to skip fetching that stream again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private Playlist.PlaylistLoader playlistLoader;
    /**
     * Tint for the control icons and texts; applyColors replaces it, taking it from the toolbar
     * theme when -1 is passed.
     */
    private int textColor = -536870913;
    /**
     * One-shot flag to start track 0 without a tap. onCreate sets it only on a fresh launch that
     * did not come from a notification, and the first of updateList or the service connection that
     * can act on it clears it.
     */
    private boolean autoPlay;
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while bindRequested is set as soon
     * as bindService is called. onStop unbinds when either is set, so a bind that is still pending
     * is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the share, ringtone, notification and alarm context-menu entries and their
     * handlers. As initialized only sharing is on, and nothing in this class changes them.
     */
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private Playlist playlist;
    /**
     * The ringtone action (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
     * permission prompt; -1 in either means nothing is pending. Every path that ends a prompt
     * resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Each run flips the time view between visible and invisible, which makes it blink. It is
     * started while playback is paused, and every state that stops it also forces the view visible
     * again.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType preferredPlayer = PlayerType.STREAM;
    private boolean blinkVisible = false;
    private Toast toast = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It takes
     * precedence over autoPlay and is consumed at most once.
     */
    private int autoPlayTrack = -1;
    private int accentColor = -536870913;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Background pass started by the cache connection; onStop cancels it and nulls it.
     */
    private CacheSyncTask cacheSyncTask;
    private int displayRotation = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and onCreate can show it again.
     */
    private String statusText;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * -1 until onCreate resolves it through ColorResolver.
     */
    int defaultColor = -1;
    private int toolbarColor;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio144506_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided by the shared helper for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the options menu and trims it to this screen's state. When shareVisible is set the
     * share item is pinned to the action bar with its icon; otherwise it is removed. The refresh
     * item is kept and cached in refreshItem only when needRefreshAction is set, and a refresh
     * animation requested before the menu existed is started here. Otherwise refreshItem is nulled
     * so the animation helpers do nothing.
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
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu to finish the setup, and its result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each case that handles its item sets handled. Items left unhandled, including the repeat
     * entries when there is no playlist, go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat entries only count as handled when a playlist exists, because
            // setRepeatMode has nothing to store the mode in otherwise.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
            }
            break;

            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // The scroll position is saved before the expand starts, because the expanded playlist
            // replaces the list and updateList then scrolls back to the saved row.
            case R.id.refresh: {
                handled = true;
                saveListState();
                expandPlaylist();
                eventPrefix();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio144506");
            }
            break;

            // Stopping is done by starting the service with its stop action, and only while the
            // service is bound.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case R.id.share: {
                handled = true;

                // The share text is chosen in order. First comes the service's now-playing text,
                // unless it is empty or the no_track string, followed by the item's uri when the
                // item is remote; for example text T with remote uri U gives the listening_to
                // string for T, then a space, then U. Second comes describeItem of the playlist's
                // current item. Last comes listening_to formatted with ColorResolver's result for
                // defaultColor.
                String sharedText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0
                            && !titleString.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, titleString);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += item.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeItem(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                }

                // The text goes out through a plain-text ACTION_SEND intent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
            }
            break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Keeps everything needed to bring back an info fetch or dialog after recreation: the item
     * being fetched, the last failed stream, the dialog fields and flags, and the status line. The
     * scroll offset is read from the live dialog only while it is showing; otherwise no offset is
     * stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // The key spelling "LastBad7Html" must match the read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills dialog 2 with the fetched info, or starts the fetch that dialog 3 waits on. Both
     * dialogs are built once by onCreateDialog and prepared each time they are shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section (artist, album, year, stream info, description) follows the same
        // rule: its heading, divider line and text are VISIBLE only when the value is non-empty
        // and GONE otherwise, so empty sections leave no gap. The title is always shown and falls
        // back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll is posted because the new description text has not been laid
                        // out yet, and scrolling at once would be clamped to the old content
                        // height.
                        final ScrollView scrollView = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.DownloadCallback() {
                            @Override
                            public void onInfoReceived(ShoutcastInfo info) {
                                // A null result becomes the empty info, so showTrackInfo always
                                // gets an object.
                                ShoutcastInfo info2 = info != null ? info : ShoutcastInfo.empty();
                                showTrackInfo(item, info2);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A page that can't be fetched or read marks the stream as bad.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    // The dialog shows a file by the item's own fields, without its tags.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            // Asset paths are relative to the playlist's folder, so with folder
                            // "music" and uri "a.mp3" the asset opened is "music/a.mp3". An empty
                            // or null folder leaves the uri as it is.
                            String assetName = item.uri;
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_getting_track_info_html, item.title));
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed again in a posted runnable
                // and a toast explains why.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on every start. It binds the audio service once per start/stop cycle, starts and binds
     * the cache service, registers the audio, ringtone and playlist-manager receivers, and
     * refreshes the track UI. The player type is read fresh each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        preferredPlayer = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind that is still pending is not requested twice. The bind
        // intent carries the START action and player type 3.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start/stop cycle registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // When the audio service is already connected, this brings the title, time and buttons up
        // to date; before the connection it does nothing.
        updateTrackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition has it when the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * For an expandable playlist, the manager's last status decides what happens on return. After
     * an expand the playlist is expanded again. After a save it is reloaded, with a maximum age of
     * 86400000 ms, which is the 24 * 60 * 60 * 1000 used in onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio144506_PlaylistManager.readStatus(this);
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
     * Undoes onStart in full. It stops the time updater, saves an expandable playlist unless the
     * manager is already saving or expanding, cancels the cache pass, unbinds both services,
     * unregisters the three receivers and stops the refresh spinner. The cached title view and
     * seek bar are dropped so that they are looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        if (playlistExpandable) {
            if (!Radio144506_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested alone is enough to unbind, because bindService has already been called
        // even if no connection has arrived.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and drops the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A primary colour of -1 means there is none, and the controls keep their background. The
     * palette colour goes to applyColors, where -1 again means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int paletteColor) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = ((LinearLayout) findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(paletteColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches taps on the control bar. Play, pause and stop need a bound service. Previous and
     * next go through the service only while it plays this playlist; otherwise they just move the
     * playlist's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play first hands this playlist to the service, then starts the play action at the
            // current index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);

                    eventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio144506");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
                // the cycle starts from OFF.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded playlist replaces
     * the shown one with repeat forced to OFF and the current shuffle mode kept. It is then synced
     * to the service and redrawn, and a failed load falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String valueName;

            if ("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying;

                // This has to be worked out before playlist is replaced: it compares the service's
                // list with the old playlist. It is true when the service has no list or the same
                // one, and only then is the new playlist pushed to the service as well.
                isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist customPlaylist = Radio144506_PlaylistManager.getLoadedPlaylist();
                if (customPlaylist != null) {

                    playlist = customPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateTrackUi();

                    // After a reload the blinking is restarted if our playlist is paused, because
                    // the new playlist arrives without it.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it, which also
                // starts the spinner.
                expandPlaylist();

            } else if ("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying;

                isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist customPlaylist = Radio144506_PlaylistManager.getLoadedPlaylist();
                if (customPlaylist != null) {

                    playlist = customPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();

            } else if ("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name; only ERROR_EXPANDING has an effect, which is
                // to stop the spinner.
                valueName = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
                if (valueName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(valueName);
                    switch (status) {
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

    /**
     * Mirrors the audio service's broadcasts into the control bar. Each broadcast is dropped while
     * the service plays another playlist, so this screen never shows another list's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if we've stopped playing our playlist
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing and Playing show the pause button and a steady time display; Paused
                // shows play and starts blinking. Preparing also shows the now-playing text and
                // resets the bar and time to zero.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Paused:
                        updateControls(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Playing: {
                        updateTrackUi();
                        updateControls(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // The seek bar is looked up again here because onStop drops the cached view.
                    // The blinking time display stops while stopped.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updateControls(false);

                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change, so the row marking the playing track
                // stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in the extra is formatted by TimeFormat for the time text; the seek
                // bar moves only while its view is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
                    String time = TimeFormat.format(position);
                    setTimeText(time);
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");

                // An empty title becomes the no_track string. While the service is stopped, any
                // status other than no_track makes the incoming title blank, which keeps the bar
                // clear after a stop.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without one changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and error broadcasts from SetRingtoneService; neither branch
     * does anything with them.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and the service's
     * playback. Its owner must be set before execute, as the cache connection does. It returns
     * true when any entry changed, and onPostExecute then redraws the rows. Cancelling stops the
     * loops at the next item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio144506 owner;

        @Override
        protected Boolean doInBackground(Object[] params) {
            final AudioService playerService = owner.audioService;
            boolean refreshList = false;
            final Playlist playlist = owner.playlist;

            // Without a playlist or a bound cache there is nothing to check, and false means no
            // redraw.
            if (playlist == null || owner.audioCacheService == null) {
                return false;
            }

            // The cache settings are read once per pass, so each item is judged against the same
            // values.
            boolean enabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            // With a bound player the loop also marks the service's current item and stops stale
            // playing marks; without one it only checks downloaded flags.
            if (playerService != null) {
                boolean ourPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());

                // When the service plays another list, the block further down keyed on ourPlaylist
                // && isServiceItem never runs, whatever the match gives.
                AudioItem serviceItem = ourPlaylist
                        ? playerService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean isServiceItem = item.isSameAs(serviceItem);

                    // The downloaded flag and the DOWNLOADED state are checked against the file.
                    // If the flag is set but the cache is off or the file is missing, the flag is
                    // cleared. If the state says DOWNLOADED but the flag is off, the flag is set
                    // when the file exists, or the state is reset to NONE when it does not. Either
                    // change requests a redraw.
                    if (owner.audioCacheService.containsItem(url)) {
                        final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            if (!(enabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                // Downloaded but no file or cache disabled
                                owner.audioCacheService.setDownloaded(url, false);
                                refreshList = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (enabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                // Downloaded but no file
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            refreshList = true;
                        }

                        // With auto-download on, a QUEUED item is downloaded only when it is
                        // downloadable and not a live stream. An item marked PLAYING or STREAMING
                        // that is not the service's current item of this list is set to STOPPED.
                        final CacheItem.CacheState cacheState = cacheItem.state;
                        if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.download(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!ourPlaylist || !isServiceItem)) {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            refreshList = true;
                        }
                    }

                    // The service's current item gets STREAMING or PLAYING while it plays,
                    // depending on isStreaming, and PAUSED while it is paused. In any other state
                    // its mark is left as it is.
                    if (ourPlaylist && isServiceItem) {
                        final CacheItem.CacheState cacheState;
                        if (playerService.isPlaying()) {
                            if (playerService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                            owner.audioCacheService.setStatus(url, cacheState);
                            refreshList = true;
                        } else if (playerService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                            owner.audioCacheService.setStatus(url, cacheState);
                            refreshList = true;
                        }
                    }
                }
            } else {
                int count = playlist.size();
                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;

                    if (owner.audioCacheService.containsItem(url)) {
                        final CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                        if (cacheItem.downloaded) {
                            if (!(enabled && owner.isCachedFilePresent(cacheItem.fileName))) {
                                // Downloaded but no file
                                owner.audioCacheService.setDownloaded(url, false);
                                refreshList = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (enabled && owner.isCachedFilePresent(cacheItem.fileName)) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                // Downloaded but no file
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            refreshList = true;
                        }
                    }
                }
            }

            return refreshList;
        }

        /**
         * Rows are redrawn only for an uncancelled pass that changed something and while the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Boolean done) {
            if (!isCancelled() && done && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Takes the service from the binder's serviceRef and syncs playlists with it. When the service
     * already holds this same playlist, that instance is adopted so both share one cursor. When
     * the service holds nothing it gets ours, and a different non-empty list is left alone.
     * Pending auto-play is then handled.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateTrackUi();
            if (audioService != null && isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Use the service's playlist if it is the same one as ours
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Starting is allowed when the service is stopped, or paused on a different list,
                // so a paused track of this playlist is never restarted. autoPlayTrack wins over
                // autoPlay, and both are consumed even when starting is not allowed.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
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

        // Only serviceBound is cleared, so bindRequested stays set and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache file is selected first and this screen's own file merged into it
            // afterwards; only then does the sync pass run, since it reads the merged entries.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio144506_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Radio144506.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Returns "radio_event", the lower-cased prefix joined to "_event".
     */
    private static String eventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for an item: the title, then album, artist and year in parentheses, then
     * the uri for a remote item. For example title "Song", album "A" and year "1999" give "Song
     * (A, 1999)". Without a title only the uri is used. The result is always wrapped in the
     * listening_to string, so even an item with nothing to describe gives that string with an
     * empty argument rather than an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String itemDescription = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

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
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                itemDescription = title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    itemDescription = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen. It inflates the radio controls into the stub, wires the buttons, sets up
     * the list, restores saved dialog and status state and reads the auto-play extras from the
     * launching intent. It then either starts loading the playlist through the manager or builds
     * it at once from resource arrays, and finally applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio144506_activity_title);

        // The stub is given the radio control layout, and NO_ID keeps the inflated view's own ids,
        // which the later findViewById calls depend on.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.radio_controls);
            musicStub.setInflatedId(View.NO_ID);
            View v = musicStub.inflate();
            if (v == null) {
                musicStub.setVisibility(View.GONE);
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

        if (defaultColor == -1) {
            defaultColor = ColorResolver.resolve(this);
        }

        boolean needSave = false;

        // Any saved info dialog or pending fetch sets needSave, which makes the playlist load
        // below ignore the saved file's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needSave = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needSave = true;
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

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play happens only on a fresh launch, not after recreation and not when arriving
        // from a notification.
        autoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved JSON,
        // accepting a file up to one day old, or with a maximum age of 0 when dialog state is
        // being restored. A non-expandable playlist is built at once from the track resource
        // arrays and shown.
        if (!Radio144506_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio144506_track_types, R.array.Radio144506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long duration = 24 * 60 * 60 * 1000; // 1 day in milliseconds

                if (!showingTrackInfo && !needSave) {
                    loadPlaylist(duration);
                } else {
                    loadPlaylist(0);
                }
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio144506/radio_playlist_11";
                Playlist.PlaylistExpander withResources = expander.fromResources(this,
                        R.array.Radio144506_track_files,
                        R.array.Radio144506_track_titles,
                        R.array.Radio144506_track_descriptions,
                        R.array.Radio144506_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = currentShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();

                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio144506_track_types, R.array.Radio144506_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio144506_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Starts an expand through the manager service. A placeholder playlist with this screen's key,
     * modes and id is stored as the loaded playlist before the service starts. The intent names
     * the resource arrays and file and asks for a save once the expand is done, and the spinner
     * starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio144506_PlaylistManager.class);

        Playlist.PlaylistExpander placeHolder = new Playlist.PlaylistExpander(this);
        placeHolder.key = "Radio144506/radio_playlist_11";
        placeHolder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        placeHolder.shuffleMode = currentShuffleMode();
        placeHolder.repeatMode = Playlist.RepeatMode.OFF;
        placeHolder.id = getClass().getName();

        Radio144506_PlaylistManager.setLoadedPlaylist(placeHolder.build());

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio144506_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio144506_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio144506_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio144506_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio144506_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file, with the maximum file age in milliseconds;
     * the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.action.LOAD", null,
                this, Radio144506_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio144506_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * False for null and for the last uri whose fetch failed, so after a failure on uri U,
     * isNewHtml(U) is false until another stream fails.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A file counts as present only with a bound cache and a non-empty name whose path, as given
     * by the cache service, exists.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Request 50 comes back from the write-settings screen opened by requestWriteSettings. With
     * permission now granted, the pending ringtone request is retried; without it, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestSetRingtone(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the pendingType values passed by requestSetRingtone and map to
     * ringtone, notification and alarm. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Context-menu items carry the track index as item id and the action as group id, matching
     * what onCreateTrackMenu adds. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19
     * handle download, playback and cache actions. Returns true unless the base class handles the
     * item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            case -1: {
                result = super.onContextItemSelected(menuItem);
            }
            break;

            default: {
                switch (menuItem.getGroupId()) {
                    case 1: {
                        // Ringtone groups go straight to the permission check when settings can be
                        // written; otherwise the user is first sent to grant write-settings
                        // access.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestSetRingtone(1, menuItem.getItemId());
                            } else {
                                requestWriteSettings(1, menuItem.getItemId());
                            }
                        }
                    }
                    break;

                    case 2: {
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestSetRingtone(2, menuItem.getItemId());
                            } else {
                                requestWriteSettings(2, menuItem.getItemId());
                            }
                        }
                    }
                    break;

                    case 3: {
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestSetRingtone(3, menuItem.getItemId());
                            } else {
                                requestWriteSettings(3, menuItem.getItemId());
                            }
                        }
                    }
                    break;

                    case 4: {
                        if (shareAllowed) {
                            Intent sendIntent = null;

                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                                if (audioItem != null) {
                                    String sharedText = describeItem(audioItem);

                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
                                    }

                                    sendIntent = new Intent(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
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
                    }
                    break;
                    // trackInfoItem must be set before showDialog(3), because the dialog's prepare
                    // step reads it to start the fetch.
                    case 6: {
                        if (playlist != null) {
                            int index = menuItem.getItemId();
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                trackInfoItem = audioItem;
                                showDialog(3);

                            }
                        }
                    }
                    break;

                    // Download-then-play for a downloadable, non-live track. A pending play intent
                    // with the index, player type, playlist id, manager prefix, title and a
                    // pending playlist-load intent is handed to the cache, either directly or
                    // through a DOWNLOAD intent when the cache is not bound. Each pending intent
                    // gets a fresh request code from IdGenerator so that it does not reuse an
                    // earlier one.
                    case 11: {
                        if (playlist != null) {
                            int index = menuItem.getItemId();
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();

                                Playlist currentPlaylist = playlist;

                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio144506_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                                }
                                Intent playlistIntent = Radio144506_PlaylistManager.createLoadIntent(this, "Radio144506_playlist.json");
                                playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    eventPrefix();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio144506");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                    // Plain download without auto-play, through the bound cache or, failing that,
                    // a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                    // Cancelling only works through a bound cache service.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuItem.getItemId());
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                    case 14:
                    case 15: {
                        playTrack(menuItem.getItemId());
                        eventPrefix();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio144506");
                    }
                    break;

                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track; otherwise the entry does nothing.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            int index = menuItem.getItemId();
                            boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                            if (isServiceList) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                    case 17: {
                        if (audioService != null && playlist != null) {
                            int index = menuItem.getItemId();
                            boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                            if (isServiceList) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                    // Resets a track's saved progress to 0. If it is the service's current track,
                    // playback is stopped first. Rows are redrawn only when something changed.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean isDirty = false;

                            int index = menuItem.getItemId();
                            boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                            if (isServiceList) {
                                isDirty = true;

                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    String url = playlist.getUri(index);
                                    audioCacheService.setProgress(url, 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    String url = playlist.getUri(index);
                                    audioCacheService.setProgress(url, 0);

                                    isDirty = true;
                                }
                            }

                            if (isDirty) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    // Deletes the cached file through the bound cache or, when it is not bound,
                    // through a DELETE intent.
                    case 19: {
                        if (playlist != null) {
                            int index = menuItem.getItemId();

                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;
                    default: {
                        result = super.onContextItemSelected(menuItem);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Dialog 2 inflates the info layout once and keeps it in trackInfoView for onPrepareDialog;
     * closing it either way clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Radio144506.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next showDialog(3) builds and prepares a new one. It only does so while a
                // task is running.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Adds entries for a valid row, each with the row index as item id and the action as group id.
     * The ringtone entry also needs telephony, and the info entry needs an item.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventPrefix();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio144506");
    }

    /**
     * True only when both the service and a playlist exist and the service holds this same
     * playlist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The text is stored even when no title view is found, so it can still be saved and restored.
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

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The adapter is created once and later only given the new playlist. After the list is
     * scrolled back, any pending auto-play is consumed when the service is bound, with the same
     * start rule as the service connection: stopped, or paused on another list.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio144506)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack < 0) {
                if (autoPlay) {
                    boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isServiceList)) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            } else {
                boolean isServiceList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isServiceList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            }
        }
    }

    /**
     * Shared preference file where setShuffleMode and setRepeatMode store their mode names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode comes from the playlist first, then the service, with SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Pause is shown only when the caller says so and the service plays this playlist; otherwise
     * play is shown. Exactly one of the two is visible whenever both views exist.
     */
    private void updateControls(boolean isServiceList) {
        boolean showPause = isServiceList && isPlayingOurPlaylist();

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
     * Scrolls to the row saved by saveListState in this activity's preferences, or to row 0 when
     * none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The playlist is placed in the manager's shared slot before the service starts, since the
     * SAVE action works on that slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio144506.PlaylistManager.action.SAVE", null,
                this, Radio144506_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio144506_playlist.json");

        Radio144506_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Saves the first fully visible row (0 when none is), together with the playlist's playback
     * state and current index. commit writes synchronously, so the values are on disk when this
     * returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the current track position when both lists match
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list equals the current playlist, its index is left as it is. A list
        // with another identity is left alone with no handover. Otherwise the service's index is
        // kept if it still points at the service's current item, or else found in the new list by
        // item and then by uri; for example an item at index 4 of the new list moves the cursor
        // there. The service's playback state is copied across too.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service without a playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Before Android M no runtime grant is needed, so writing settings is always allowed there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the item exists; otherwise it records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int resourceId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resourceId);
    }

    /**
     * Checks in order for mounted external storage, a playlist, a valid item, an item that is not
     * a live stream, and telephony for the ringtone type, with a toast for each failure. When all
     * pass, SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Records the request before checking the storage permission. When it is missing, the request
     * code is the type itself, so onRequestPermissionsResult can map the result back; a rationale
     * dialog is shown first when the platform asks for one. With permission already granted the
     * sound is set at once and the pending request cleared.
     */
    private void requestSetRingtone(int ringtoneType, int index) {
        pendingType = ringtoneType;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is still the type stored above, so it serves
                                        // as the request code here too.
                                        ActivityCompat.requestPermissions(Radio144506.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Records the request and asks for confirmation. OK opens the system write-settings screen for
     * this package with request 50, whose result is handled in onActivityResult; any other choice
     * or a cancel drops the request.
     */
    private void requestWriteSettings(int i, int j) {
        pendingType = i;
        pendingIndex = j;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it. Null or empty messages are ignored.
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
     * -1 means the colour is taken from the toolbar theme's primary colour. If that theme is
     * absent, the previous textColor stays. The colour tints the play, pause and stop icons and
     * the title and time texts.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, theme);
                textColor = ThemeUtils.getPrimaryColor(themedContext);
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, theme);
            accentColor = ThemeUtils.getSecondaryColor(themedContext, this.textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(this.textColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode is set on both the shown playlist and the service's list, so they agree even when
     * they are different objects. It is persisted by name, and a toast is shown only when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service and to the playlist, and is persisted by name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Moves the cursor and starts the service's play action for that row; the row's item is taken
     * from the adapter, and nothing starts without it or without a bound service. trackTitleView
     * is dropped because updateTrackUi only writes the now-playing title while that view is
     * uncached. If the service has become unbound, it is bound again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
                startService(startIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateTrackUi();
                }
            }
        }
    }

    /**
     * Runs only while the service plays this playlist. A position of -1 shows "0:00". While
     * playing, any earlier progress updater is removed before one is posted a second later, so
     * only one update chain runs.
     */
    private void updateTrackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    time = TimeFormat.format(position);
                }
                setTimeText(time);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows the service's position once a second. It posts itself again only while the service is
     * still playing, so the chain ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000 /* One second */);
                }
            } else {
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormat.format(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000 /* One second */);
                }
            }
        }
    };

    /**
     * With real stream info, the title becomes the item title, two line breaks and the current
     * song, or the item title alone when there is no song. The stream text lists online or offline
     * (status 0 is offline), listeners, peak, max and bitrate. Artist, album and year are always
     * cleared, so their sections stay hidden in dialog 2.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo trackInfo2) {
        // Info that is the very object ShoutcastInfo.empty() returns is treated as no info.
        if (trackInfo2 != null && trackInfo2 != ShoutcastInfo.empty()) {
            final String newLine = System.getProperty("line.separator");

            trackInfoTitle = trackInfo2.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + trackInfo2.getSongTitle()
                    : item.title;

            trackInfoShoutcast =
                    getString(trackInfo2.status != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline
                    ) + newLine
                            + getString(
                            R.string.metadata_current_listeners,
                            trackInfo2.currentListeners,
                            trackInfo2.uniqueListeners
                    ) + newLine
                            + getString(
                            R.string.metadata_peak_listeners,
                            trackInfo2.peakListeners
                    ) + newLine
                            + getString(
                            R.string.metadata_max_listeners,
                            trackInfo2.maxListeners
                    ) + newLine
                            + getString(
                            R.string.metadata_bitrate,
                            trackInfo2.bitrate
                    );
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the fetch callbacks. The fetch state is cleared at once. The dialog swap is
     * posted to the handler, which closes progress dialog 3, fills the fields, starts the scroll
     * at the top and opens dialog 2 on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo2) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 removeDialog(3);
                                 fillTrackInfo(item, trackInfo2);
                                 trackInfoScrollY = 0;

                                 showingTrackInfo = true;
                                 showDialog(2);

                                 isNewHtml(item.uri);
                             }
                         }
            );
        }
    }
}
