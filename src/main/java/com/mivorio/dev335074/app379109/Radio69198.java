/*
 * Drives a radio playlist screen. It shows the tracks of a Playlist in a RecyclerView, sends play,
 * pause, stop, previous and next requests to AudioService as intents, and asks AudioCacheService
 * to download, queue or delete cached copies. The playlist is either built straight from resource
 * arrays or comes from the Radio69198_PlaylistManager service, which loads, expands and saves it
 * and reports back through local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * both services and registers three local receivers; onStop cancels the cache sync task, unbinds
 * the services and unregisters the receivers. The playlist field, the bound audioService and the
 * autoPlayTrack and autoPlayPending flags are shared by setupList and the audio connection
 * callback, and whichever of the two first sees both a playlist and a service consumes the pending
 * autoplay request.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener. PlaylistAdapter calls back into onItemClick and onCreateTrackMenu with
 * row indexes that index the playlist field directly.
 */
public class Radio69198
    extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.AdapterContextListener {
    //-------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Owning screen. It must be assigned before execute(), because doInBackground reads the
         * activity's playlist, audioService and audioCacheService through it on the worker thread,
         * and onPostExecute reaches its recyclerView.
         */
        Radio69198 activity;

        /**
         * Walks every playlist row and reconciles the cache service's record for that row with the
         * files on disk and with the player's state. Returns true when any record was rewritten.
         * The branch with a bound player also starts queued downloads and rewrites playing,
         * streaming and paused states; the branch without one only checks downloaded files. Rows
         * without a cache record are skipped in both branches.
         */
        @Override
        protected final Boolean doInBackground(Void... nop) {
            // Both references are read once, so the whole pass works on the same playlist and
            // player objects even if the activity's fields are reassigned meanwhile.
            final Playlist list = activity.playlist;
            final AudioService playerService = activity.audioService;
            boolean playlistChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so false
            // is returned and no refresh happens.
            if ((list != null) && (activity.audioCacheService != null)) {
                // When caching is disabled, checkData is false, which makes every exists test
                // below false, so any record marked downloaded gets reset. When auto-download is
                // off, queued records are left waiting.
                boolean checkData = CacheSettings.isCacheEnabled();
                boolean checkQueued = CacheSettings.isAutoDownloadEnabled();

                if (playerService != null) {
                    // currentItem only matters together with isPlayingThisPlaylist, because both
                    // later tests combine the two. The AudioItem.empty() placeholder used while
                    // another playlist plays therefore never selects a row.
                    boolean isPlayingThisPlaylist =
                        list.isSamePlaylist(playerService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist
                                            ? playerService.getCurrentItem()
                                            : AudioItem.empty();

                    int n = list.size();

                    // The loop ends early once onStop cancels the task. Rewrites made up to that
                    // point stay, but a cancelled task's result is not delivered to onPostExecute.
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Update the cache.
                            if (activity.audioCacheService.containsItem(uri)) {
                                // Get info about this item from the cache.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Record flagged as downloaded: the flag is cleared when its file
                                // is missing, its file name is null or empty, or caching is off.
                                // Example: a flagged record whose file was removed gives exists
                                // false, then setDownloaded(uri, false), and the list is
                                // refreshed.
                                if (cacheItem.downloaded) {
                                    // Check if the downloaded data file still exists.
                                    boolean exists = checkData && (activity.audioCacheService != null)
                                                     && (cacheItem.fileName != null)
                                                     && (cacheItem.fileName.length() > 0)
                                                     && (new File(activity.audioCacheService
                                                                  .getFilePath(cacheItem.fileName)).exists());

                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);

                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The data was downloaded.
                                    // Check if the downloaded data file still exists.
                                    boolean exists = checkData && (activity.audioCacheService != null)
                                                     && (cacheItem.fileName != null)
                                                     && (cacheItem.fileName.length() > 0)
                                                     && (new File(activity.audioCacheService
                                                                  .getFilePath(cacheItem
                                                                  .fileName)).exists());

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    playlistChanged = true;
                                }

                                // Check if we need to start caching.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads start only when auto-download is on, and only
                                // for downloadable items that are not live streams.
                                if (checkQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Start the queued download.
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                            || (state == CacheItem.CacheState.STREAMING))
                                           && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService
                                    .setStatus(uri, CacheItem.CacheState.STOPPED);

                                    playlistChanged = true;
                                }
                            }

                            // The current row's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // record is left unchanged and no refresh is requested for it.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // This item is currently playing.
                                // Update the item's state.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                                        // The item is STREAMING.
                                        activity.audioCacheService.setStatus(uri,
                                                                              CacheItem
                                                                              .CacheState.STREAMING);
                                    } else {
                                        // The item is PLAYING.
                                        activity.audioCacheService.setStatus(uri,
                                                                              CacheItem
                                                                              .CacheState.PLAYING);
                                    }

                                    playlistChanged = true;
                                } else if (playerService.isPaused()) {
                                    // The item is PAUSED.
                                    activity.audioCacheService.setStatus(uri,
                                                                          CacheItem.CacheState.PAUSED);

                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // No media player.
                    int n = list.size();

                    // Without a player, only the file checks run. Queued downloads are not started
                    // and playback states are not touched.
                    for (int i = 0; (i < n) && (!isCancelled()); ++i) {
                        AudioItem item = list.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            // Update the cache.
                            if (activity.audioCacheService.containsItem(uri)) {
                                // Get info about this item from the cache.
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // Check if the downloaded data file still exists.
                                    boolean exists = checkData && (activity.audioCacheService != null)
                                                     && (cacheItem.fileName != null)
                                                     && (cacheItem.fileName.length() > 0)
                                                     && (new File(activity.audioCacheService
                                                                  .getFilePath(cacheItem.fileName)).exists());

                                    // A downloaded record whose file still exists needs no change,
                                    // so continue skips setting playlistChanged.
                                    if (exists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if the downloaded data file still exists.
                                    boolean exists = checkData && (activity.audioCacheService != null)
                                                     && (cacheItem.fileName != null)
                                                     && (cacheItem.fileName.length() > 0)
                                                     && (new File(activity.audioCacheService
                                                                  .getFilePath(cacheItem.fileName)).exists());

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService
                                        .setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Don't need to do anything.
                                    continue;
                                }

                                // Reached only when one of the two branches above rewrote the
                                // record.
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(playlistChanged);
        } // doInBackground

        /**
         * The list needs no update after cancellation. AsyncTask calls this instead of
         * onPostExecute once the task was cancelled.
         */
        @Override
        protected final void onCancelled() {
        } // onCancelled

        // Refreshes the list if the cache states changed.
        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // Rows are rebound only when the task finished uncancelled and reported a change.
            // notifyDataSetChanged redraws every row, since the pass does not record which rows
            // changed.
            if (!isCancelled() && playlistChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // onPostExecute
    } // CacheSyncTask

    //-------------------------------------------------------------------------
    private static boolean enabled = true;
    /**
     * Resource id resolved once in onCreate through ColorResolver.resolve(this); -1 means
     * unresolved. The share actions pass it back to ColorResolver.resolve to build the fallback
     * text when a track yields no text.
     */
    int appNameId = -1;
    /**
     * Obtained in onCreate. onStart registers the audio, ringtone and playlist-manager receivers
     * with it, and onStop unregisters them.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    //-------------------------------------------------------------------------
    private String statusText;
    /**
     * Cached track_title view; null means it is looked up again. updateNowPlaying writes the
     * service's title only while this is null, so playTrack and onStop clear it to make the next
     * update write the title.
     */
    private TextView titleView;

    /**
     * Builds share text for a row: the title, then artist, album and year in parentheses, then the
     * URI for remote items, all passed into the listening_to string. Example: title Song, artist
     * Ann, no album, year 1999, local item gives Song (Ann, 1999) inside that string. Without a
     * title the URI alone is used; a null item wraps an empty text.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                text = item.title;

                // Parentheses are added only when at least one of the three fields is non-empty,
                // and commas appear only between fields that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";

                    if (haveArtist) {
                        text += artist;

                        if (haveAlbum) {
                            text += ", " + album;
                        }

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;

                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }

                    text += ")";
                }

                // Remote items get their URI appended, preceded by a space when some text already
                // comes before it.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }

        // The wrap into listening_to applies in every case, including an empty text.
        text = getString(R.string.listening_to, text);

        return text;
    } // describeTrack

    //-------------------------------------------------------------------------
    // States for this activity.
    private AudioService audioService;
    /**
     * Connection for the AudioService binding made in onStart or playTrack. onStop unbinds it when
     * serviceBound or serviceStarting is set.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the binding is ready. It stores the service, refreshes the now-playing views,
        // restarts the pause blink, reconciles the activity's playlist with the service's, and
        // finally consumes a pending autoplay request if setupList has not already done so.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // serviceBound lets playTrack refresh the views instead of binding again, and tells
            // onStop to unbind.
            serviceBound = true;

            updateNowPlaying();

            // Start animating the Now Playing time, if needed.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                // Compare playlists.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it. When it is the same playlist,
                // the activity adopts the service's instance, so both share one current index and
                // playback state, and the adapter is switched to that instance. A different
                // playlist is left playing untouched. A service with no playlist, or an empty one,
                // receives the activity's playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        // Tell the audio service what to play.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Sync the adapter.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Give the playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Check if we need to start playing automatically.
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track from the launch intent wins over the plain autoplay request.
                // Both flags are cleared even when canStart is false, so the request is dropped
                // rather than retried later.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // autoPlayPending is true only for fresh launches that did not come from a
                // notification, and it starts row 0.
                if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        } // onServiceConnected

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its last reference, which onDestroy
            // drops.
            serviceBound = false;
        } // onServiceDisconnected
    };

    //-------------------------------------------------------------------------
    private SeekBar seekBar;

    /**
     * Cached time_current view, filled lazily by setTimeText and used by the progress updater and
     * the blinker.
     */
    private TextView timeView;

    /**
     * Play and pause share one slot on screen: updateControls shows exactly one of them. Both are
     * looked up again if onCreate could not find them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is set by onServiceConnected. serviceStarting is set as soon as bindService is
     * called, so onStart does not bind a second time while a connection is pending. onStop unbinds
     * when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Refreshes the title, time and buttons from the service, but only while the service plays
     * this playlist; otherwise the views keep what they show. A position of -1 is shown as 0:00.
     * While playing, one progress update is scheduled a second ahead, and removing pending
     * callbacks first keeps repeated calls from stacking copies on timeView.
     */
    private void updateNowPlaying() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            // Get the track title.
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                // Show the playback time.
                int time = audioService.getPosition();

                if (time != -1) {
                    setTimeText(TimeFormat.format(time));
                } else {
                    setTimeText("0:00");
                }

                boolean isPlaying = audioService.isPlaying();

                if (isPlaying) {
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
    } // updateNowPlaying

    /**
     * Shows pause and hides play only while the service is playing and its playlist is this one,
     * so a service playing another playlist leaves play visible. Buttons missing from the layout
     * are skipped.
     */
    private void updateControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updateControls

    /**
     * True when a service is bound, this screen has a playlist, and isSamePlaylist matches the
     * service's playlist. Most broadcast handling and UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null)
               && playlist.isSamePlaylist(audioService.getPlaylist());
    } // isPlayingThisPlaylist

    // Blinks the time while paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each run flips timeView between visible and invisible, so repeated runs by
        // BlinkController make the time blink. Callers that stop the blinker set VISIBLE
        // themselves, because the last flip may have hidden the view.
        @Override
        public final void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Visibility the next blink run applies; it flips after each run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper. Track-info callbacks use
     * it to move dialog work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the service position and shows it on the seek bar, when one was found, and in the time
     * text. It reposts itself every second only while the service is playing, so a pause or stop
     * ends the cycle. A position of -1 shows 0:00. onStop removes it from timeView.
     */
    private Runnable progressUpdater =
        new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormat.format(position));
                        } else {
                            // Stopped.
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    } else {
                        // No seek bar.
                        int position = audioService.getPosition();

                        if (position != -1) {
                            setTimeText(TimeFormat.format(position));
                        } else {
                            // Stopped.
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            timeView.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Looks the view up on first use. If the layout has no time_current, the call does nothing.
     */
    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(s);
        }
    } // setTimeText

    /**
     * statusText keeps the last title even without a view. It is saved across recreation and
     * compared with no_track by the broadcast handlers.
     */
    private void setTitleText(String s) {
        statusText = s;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    } // setTitleText

    //-------------------------------------------------------------------------
    // Listeners.
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Handles the audio service's local broadcasts: state changes, position updates, now-playing
     * text and errors. Everything is ignored unless the service plays this playlist, which also
     * covers an unbound service.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore events from other playlists.
                return;
            }

            // The state extra is parsed with PlaybackState.valueOf, so it must hold a constant
            // name. A missing extra or any other string makes valueOf throw.
            if ("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
                intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(s)) {
                // Preparing: the title is taken from the service and pause is shown as if playing.
                // The blink is stopped with the time made visible, and progress restarts at zero.
                case Preparing:
                    // Got a playlist, but still preparing the first track.
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    updateControls(true);

                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");

                    break;

                // Playing: updateNowPlaying reschedules the progress updater and shows the current
                // position.
                case Playing:
                    updateNowPlaying();

                    updateControls(true);

                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    break;

                // Paused: play is shown and the time starts blinking. The progress updater stops
                // on its own, because it reposts only while playing.
                case Paused:
                    updateControls(false);

                    if (blinker != null) {
                        blinker.start();
                    }

                    break;

                // Stopped: this is the only place the seek bar is looked up, so later progress
                // updates use it from here on. Progress, time and buttons reset, and the blink
                // ends.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updateControls(false);

                    if ((blinker != null) && (timeView != null)) {
                        blinker.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    // A stopped player leaves the title blank, except when it already shows
                    // no_track, which stays.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the status text.
                        setTitleText("");
                    }

                    break;

                default:
                    break;
                } // switch

                // Force the list view to sync.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                        intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    // No seek bar.
                    int position =
                        intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The title text changed.
                String s =
                    intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. Non-empty text is blanked when the player
                // is stopped and the title is not already no_track, matching the cleared title of
                // the Stopped case. Example: the player is stopped with a blank title and new text
                // arrives, so the title stays blank.
                if ((s == null) || (s.length() == 0))  {
                    // No track.
                    s = getString(R.string.no_track);
                } else if ((audioService != null)
                    && (audioService.getState()
                        == AudioService.PlaybackState.Stopped)
                    && (statusText != null)
                    && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }

                setTitleText(s);
            } else if (!"com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action)
                       && "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTitleText(message);
                }
            }
        } // onReceive
    } // AudioServiceReceiver

    //-------------------------------------------------------------------------
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service bound in onStart. Once connected, it loads the cache
     * records and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get a reference to the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Set the cache filenames.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio69198_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio69198.this;
            cacheSyncTask.execute();
        } // onServiceConnected

        // Only cacheBound and cacheTask are reset; the audioCacheService reference is kept.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        } // onServiceDisconnected
    };
    /**
     * Set from bindService's return value in onStart, so a failed bind leaves it false and the
     * next onStart tries again. onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    private AsyncLoadTask cacheTask;
    /**
     * Most recent sync task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    //-------------------------------------------------------------------------
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled, these flags gate the set-as entries. While they are false, as
     * initialized, onCreateTrackMenu adds no such entry and onContextItemSelected ignores those
     * groups.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Registered in onStart for the set-ringtone result actions and unregistered in onStop; null
     * means not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
            }
        } // onReceive
    } // SetRingtoneReceiver

    //-------------------------------------------------------------------------
    private boolean shareEnabled = true;

    //-------------------------------------------------------------------------
    private boolean showShareAction = true;

    /**
     * Fills a row's context menu. Each entry's item id is the row index and its group id names the
     * action, and onContextItemSelected reads both back. An invalid index yields an empty menu; a
     * null item gets the generic header and no info entry. Sharing is added when shareEnabled is
     * set, the sound entries only when their flags are on.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        if ((playlist != null) && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(SHOW_ITEM_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // Null item.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, as reported by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_AS_RINGTONE, itemIndex, 0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(SET_AS_NOTIFICATION
                         , itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(SET_AS_ALARM,
                         itemIndex, 0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_ITEM,
                         itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    } // onCreateItemMenu

    /**
     * Setting a sound needs mounted external storage; setSoundFromTrack checks this first.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    } // isExternalStorageMounted

    //-------------------------------------------------------------------------
    @Override
    public final void onItemClick(int index) {
        // A negative row index is ignored. Otherwise the row plays and a play event is logged.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio69198");
    } // onItemClick

    /**
     * Lower-cases the activity type and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    } // getEventName

    //----------------------------------------------------------------------------------------------
    private static MivorioActivity.ActivityHelper parentChecker =
        new MivorioActivity.ActivityHelper();
    /**
     * Set by onToolbarSwatchReady when the title colour is not opaque white, and used as the
     * music_controls background.
     */
    private int toolbarColor;

    /**
     * The screen's playlist; null until it is built from resources or delivered by the playlist
     * manager. onServiceConnected may replace it with the service's instance of the same playlist.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Row to play on start, from the launch extra AutoPlayTrack; -1 means none. setupList or
     * onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onCreate for fresh launches not opened from a notification, and cleared once
     * consumed.
     */
    private boolean autoPlayPending;

    /**
     * Resolves the shuffle mode in this order: saved preference, this playlist, the service, then
     * SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);

        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            // We don't have a previous setting.
            // Check the playlist.
            if (playlist != null) {
                // Get mode from playlist.
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                // Get mode from service.
                mode = audioService.getShuffleMode();
            } else {
                // Default.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    } // getPlaylistMode

    /**
     * Private file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from getPreferences,
     * which keeps this activity's list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
    } // getAudioPreferences

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be the same object,
     * then persists it so getPlaylistMode returns it later. A non-empty message is shown as a
     * toast. commit writes synchronously.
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

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    } // setShuffleMode

    /**
     * Applies the repeat mode to the service through setRepeatMode and to this playlist directly,
     * then stores its name. The load and expand handlers set OFF on each new playlist without
     * reading the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    } // setRepeatMode

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    } // restoreScrollPosition

    /**
     * Saves the first completely visible row, or 0 when none is, together with the playlist's
     * playback state and current index. setupList scrolls back to that row.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (i == RecyclerView.NO_POSITION) {
                // Save first item.
                i = 0;
            }

            // Save the selection index.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", i);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());

                        // Also, save the current track index.
                        i = playlist.getCurrentIndex();
                        edit.putInt("currentTrack", i);
                    }

                    edit.commit();
                }
            }
        }
    } // saveListState

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is started; the
     * intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.action.SAVE",
                                   null, this,
                                   Radio69198_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                        "Radio69198_playlist.json");
        Radio69198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist

    // Hands a newly loaded playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. When the service holds no
        // playlist, the new one is simply handed over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // Callers have already stored newPlaylist in the playlist field, so this compares
                // the service's playlist with the new one. When the two are equal, only the
                // playback state is copied before the handover. When they differ but
                // isSamePlaylist matches, the service's current track is carried over. A different
                // playlist returns without handing anything over.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by URI. Example: service index 4 holds another
                    // item and the current item sits at 2 in the new list, so the new list's index
                    // becomes 2.
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index),
                                              audioService.getCurrentItem())) {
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

                    // An index of -1, or one beyond the new list, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    } // syncServicePlaylist

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * screen's, a failed load triggers an expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or the same one, false when no service is bound.
                boolean isPlayingThisPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = (servicePlaylist == null)
                                            || servicePlaylist.isSamePlaylist(playlist);
                }

                // Default to no repeat.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so without a saved preference the old
                // playlist's mode carries over.
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio69198_PlaylistManager.getCurrentPlaylist();

                // A null result leaves everything as it was.
                if (newPlaylist != null) {
                    // Save the new playlist.
                    playlist = newPlaylist;

                    // Set the shuffle and repeat mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // Synced first, so the new list carries the service's current index and state
                    // before the adapter shows it and before it is saved.
                    syncServicePlaylist(playlist);

                    // Sync the adapter.
                    setupList();

                    // Save the playlist for future use.
                    savePlaylist();

                    // Handed over again when the service held nothing or held the old playlist
                    // before the swap.
                    if (isPlayingThisPlaylist) {
                        // Give the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the UI.
                    updateNowPlaying();

                    // Start animating the Now Playing time, if needed.
                    if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                       .equals(action)) {
                // Create a new playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                       .equals(action)) {
                // An expanded playlist is handled like a loaded one, but it is not saved here,
                // because expandPlaylist already asks the manager to save after expanding. The
                // spinner stops whether or not a playlist arrived.
                boolean isPlayingThisPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isPlayingThisPlaylist = (servicePlaylist == null)
                                            || servicePlaylist.isSamePlaylist(playlist);
                }

                // Default to no repeat.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio69198_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    // Save the new playlist.
                    playlist = newPlaylist;

                    // Set the shuffle and repeat mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    // Sync the adapter.
                    setupList();

                    if (isPlayingThisPlaylist) {
                        // Give the playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_SAVED"
                       .equals(action)) {
                // No action needed.
            } else if ("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.ERROR"
                       .equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING reacts,
                // by stopping the spinner. A name that is not a constant makes valueOf throw.
                String statusString =
                    intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;

                    default:
                        break;
                    } // switch
                }
            }
        } // onReceive
    } // PlaylistManagerReceiver

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. First, a
     * placeholder built by PlaylistExpander with this screen's key, id and modes is put in the
     * manager's static slot. The intent then carries the array ids, the file name and a request to
     * save afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.action.EXPAND", null,
                            getApplicationContext(),
                            Radio69198_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio69198/radio_playlist_3";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id given to the static playlist built in onCreate.
        expander.id = getClass().getName();

        Radio69198_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio69198_track_files);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio69198_track_titles);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio69198_track_descriptions);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio69198_track_types);
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                        "Radio69198_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);

        startService(intent);

        startRefreshAnimation();
    } // expandPlaylist

    /**
     * Remembers the requested sound and row, then asks the user to open the system write-settings
     * screen for this package. OK starts that screen for a result with request code 50, and
     * onActivityResult resumes the request. Cancel or the negative button resets the pending pair
     * to -1.
     */
    private void requestSettingsPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = itemIndex;
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface di) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Only OK opens the settings screen; any other button clears the pending pair.
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                            new Intent(android.provider
                                       .Settings
                                       .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
                        startActivityForResult(intent,
                                               ACTION_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             dialogClickListener, onCancelListener);
    } // requestSettingsPermission

    /**
     * One listener serves both buttons and tells them apart by the which argument. Dismissing the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
    } // showPermissionDialog

    /**
     * Below M, writing settings needs no runtime grant, so the answer is true. From M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsAllowed = Settings.System.canWrite(this);
        }

        return writeSettingsAllowed;
    } // canWriteSettings

    /**
     * Needs the storage write permission before setting the sound. The sound type doubles as the
     * permission request code, so onRequestPermissionsResult maps the code straight back to a
     * ringtone, notification or alarm. If a rationale is due, a dialog asks first; otherwise the
     * permission is requested at once. With the permission already held, the sound is set now and
     * the pending pair is cleared.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                       android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                    getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission with the pending sound type as the request
                        // code. Any other button clears the pending pair.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The user accepted.
                            // Request the permission.
                            ActivityCompat.requestPermissions(Radio69198.this,
                                                              new String[] {
                                                                  android.Manifest.permission
                                                                  .WRITE_EXTERNAL_STORAGE
                                                              },
                                                              pendingSoundType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // The user canceled.
                            // Clear the pending actions.
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // The user canceled.
                            // Clear the pending actions.
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission
                                                                 .WRITE_EXTERNAL_STORAGE },
                                                  soundType);
            }
        } else {
            // Request codes 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
            // types; any other code does nothing.
            switch (soundType) {
            case CONTEXT_MENU_SET_AS_RINGTONE_REQUEST_CODE:
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_SET_AS_NOTIFICATION_REQUEST_CODE:
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_SET_AS_ALARM_REQUEST_CODE:
                setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            // Clear the pending actions.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    } // setSoundWithPermission

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        int resId;

        switch (soundType) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return getString(resId);
    } // getSoundName

    /**
     * Reuses one Toast object, replacing its text for each message. Null or empty messages show
     * nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast

    /**
     * Checks, in order: mounted external storage, a playlist, a valid row, a non-live item, and
     * for ringtones a phone radio. Each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't use a live stream for ringtones.
                        String toastText = getString(R.string.unable_to_set_live_stream,
                                                     getSoundName(ringtoneType));
                        Toast
                        .makeText(this,
                                  toastText,
                                  Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                               && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Start the set ringtone service.
                        Intent intent =
                            new Intent(this,
                                       SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE",
                                        ringtoneType);
                        startService(intent);
                    }
                } else {
                    // Could not get the track item.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not mounted.
            String toastText =
                getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType));

            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    } // setSoundFromTrack

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        // Check for telephony support.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    } // hasTelephony

    //----------------------------------------------------------------------------------------------
    private View trackInfoView;
    /**
     * Derived from primaryColor in applyThemeColor.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Tint for the control buttons and for the title and time text, set by applyThemeColor.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * Scroll offset of the track-info dialog. It is saved from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 for new info.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog. showTrackInfo fills these fields, and they survive
     * recreation through the saved instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Row whose info is being fetched. It is set from the context menu, read by onPrepareDialog to
     * start the lookup, and cleared once the result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info dialog is meant to be up. Its OK and cancel handlers clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;

    //-------------------------------------------------------------------------
    private boolean refreshNeeded;
    /**
     * Whether the track arrays need expansion through the manager. It decides the refresh menu
     * item, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean progressWhenReady;

    /**
     * Expands the refresh item's action view as a spinner, or defers that until the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    } // startRefreshAnimation

    /**
     * Refresh menu item; null when the menu is not created yet or the screen needs no refresh
     * option.
     */
    private MenuItem refreshMenuItem;

    /**
     * Collapses the spinner and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    } // stopRefreshAnimation

    //-------------------------------------------------------------------------
    // Adapter support stuff.
    protected RecyclerView recyclerView;
    /**
     * Layout manager of the list; saveListState reads its position and restoreScrollPosition moves
     * it.
     */
    protected LinearLayoutManager layoutManager;

    //-------------------------------------------------------------------------
    private void setupList() {
        // Nothing to do before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this screen as all three listeners; later calls
        // swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                         R.layout.audio_list_row_radio69198);

            recyclerView.setAdapter(adapter);
        } else {
            // Sync the adapter.
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the saved row after each adapter change.
        restoreScrollPosition();

        // With both a playlist and a service present, any pending autoplay is consumed here under
        // the same rule as in onServiceConnected: play only when the service is stopped, or paused
        // on another playlist. Both flags end up cleared.
        if ((playlist != null) && (audioService != null)) {
            // Check if we need to play a track immediately.
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // Start playing immediately.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // Start playing immediately.
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    } // setupList

    /**
     * Makes row index the current track. When the adapter has that row and a service is bound, it
     * hands the playlist over and sends a PLAY intent with TRACK_INDEX; without a service only the
     * index moves. The title cache is cleared so the next update rewrites the title. An unbound
     * service is bound with the same intent; otherwise the views refresh at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Force current track to be the one you clicked.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if ((item != null)
            && (audioService != null)) {
            // Give the playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this,
                                       audioService.getClass());

            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
            startService(intent);

            // Make sure we update soon.
            titleView = null;

            // serviceStarting marks the pending bind, so onStart and onStop treat it as in
            // progress.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    } // playTrack

    /**
     * Dispatches the control buttons by view id. Previous and next go to the service only while it
     * plays this playlist. Otherwise they just move this playlist's current row and redraw the
     * list, or show a toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Give the playlist to the service.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                    new Intent(audioService.getPlayAction(),
                               null,
                               this,
                               audioService
                               .getClass());
                // Play restarts from the playlist's current row, or from row 0 when there is no
                // playlist.
                int index = 0;

                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }

                intent
                .putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX",
                          index);

                intent
                .putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE",
                          3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio69198");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getPauseAction(), null, this,
                               audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                    new Intent(audioService.getPrevAction(), null, this,
                               audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist.
                    Toast
                    .makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                    new Intent(audioService.getNextAction(), null, this,
                               audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Move ahead one track.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // No playlist.
                    Toast
                    .makeText(this, R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads getPlaylistMode, so a saved preference decides which mode counts as
            // current.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through repeat modes.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode
                                             : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
            case OFF:
                // Cycle to Repeat One.
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                // Cycle to Repeat All.
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));

                break;

            case ALL_TRACKS:
                // Cycle to Repeat Off.
                setRepeatMode(Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    } // onClick

    //---------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Handle item selection.
        switch (item.getGroupId()) {
        // Sound entries first make sure settings may be written, then go through the
        // storage-permission path.
        case SET_AS_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(CONTEXT_MENU_SET_AS_RINGTONE_REQUEST_CODE, position);
                } else {
                    requestSettingsPermission(CONTEXT_MENU_SET_AS_RINGTONE_REQUEST_CODE,
                                              position);
                }
            }
            break;

        case SET_AS_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_REQUEST_CODE,
                                           position);
                } else {
                    requestSettingsPermission(CONTEXT_MENU_SET_AS_NOTIFICATION_REQUEST_CODE,
                                              position);
                }
            }
            break;

        case SET_AS_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSoundWithPermission(CONTEXT_MENU_SET_AS_ALARM_REQUEST_CODE, position);
                } else {
                    requestSettingsPermission(CONTEXT_MENU_SET_AS_ALARM_REQUEST_CODE,
                                              position);
                }
            }
            break;

        // Track info: the item is stored and the progress dialog is shown; onPrepareDialog then
        // starts the matching lookup.
        case SHOW_ITEM_INFO:
            // Get the AudioItem for the item.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    // Show track info.
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }

            break;

        // Shares describeTrack's text for the row, falling back to the app-name text when it is
        // empty. Errors show a toast and share nothing.
        case SHARE_ITEM: {
            if (shareEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        String trackTitle = describeTrack(trackItem);

                        if (trackTitle.length() == 0) {
                            trackTitle =
                                getString(R.string.listening_to,
                                          ColorResolver.resolve(this, appNameId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                    } else {
                        // Could not get the track item.
                        Toast
                        .makeText(this,
                                  R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No playlist.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
        }
        break;

        // Download and play. A PLAY intent for AudioService is wrapped in a PendingIntent; it
        // carries the row, player type, playlist id, manager prefix, title, and a pending load of
        // the saved playlist. That PendingIntent is handed to the cache download: a bound cache
        // service gets it directly, otherwise the cache service is started with a DOWNLOAD intent
        // carrying the URI and the autoplay extras.
        case DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);

                if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    // Start download and play action.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = trackItem.title;
                    Intent startIntent =
                        new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this,
                                   AudioService.class);

                    startIntent
                    .putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX",
                              position);
                    startIntent
                    .putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE",
                              3);

                    if (currentPlaylist != null) {
                        startIntent
                        .putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID",
                                  currentPlaylist
                                  .id);
                    }

                    startIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX",
                                         Radio69198_PlaylistManager.getPrefix());

                    if ((title != null) && !title.isEmpty()) {
                        startIntent
                        .putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
                    }

                    Intent loadIntent =
                        Radio69198_PlaylistManager.newLoadIntent(this,
                                                                 "Radio69198_playlist.json");
                    // Fresh request codes from IdGenerator keep these PendingIntents distinct from
                    // earlier ones, since the request code is part of PendingIntent matching.
                    PendingIntent pendingLoad =
                        PendingIntent.getService(this,
                                                 IdGenerator.next(), loadIntent, 0);

                    startIntent
                    .putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT",
                              pendingLoad);

                    PendingIntent autoplayIntent =
                        PendingIntent
                        .getService(this, requestCode,
                                    startIntent, 0);

                    if (autoplayIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                            .startDownload(trackItem.uri,
                                      false, true, autoplayIntent);
                        } else {
                            Intent intent =
                                new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            String uri = trackItem.uri;

                            intent
                            .putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI",
                                      uri);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY",
                                            true);
                            intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio69198");
                    } else {
                        // Error.
                        Toast
                        .makeText(this,
                                  R.string.error_unable_to_start_audio_service,
                                  Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        break;

        // Download-and-play-now and stream both just play the row.
        case DOWNLOAD_AND_PLAY_NOW:
        case STREAM_ITEM: {
            // Play it.
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio69198");
        }
        break;

        // Cache: only downloadable, non-live rows. A bound cache service downloads directly;
        // otherwise the service is started with a DOWNLOAD intent and AUTOPLAY false.
        case CACHE_ITEM: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);

                if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        // Need to start Cache Service to cache.
                        Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", trackItem.uri);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.download(trackItem.uri);
                    }
                }
            }
        }
        break;

        // Unqueue needs a bound cache service; without one nothing happens.
        case UNQUEUE_ITEM: {
            if ((playlist != null) && (audioCacheService != null)) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    audioCacheService.cancelDownload(trackItem.uri);
                }
            }
        }
        break;

        // Delete goes to the bound cache service, or starts that service with a DELETE intent for
        // the row's URI.
        case DELETE_ITEM: {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    if (audioCacheService == null) {
                        Intent intent =
                            new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI",
                                        trackItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(trackItem.uri);
                    }
                }
            }
        }
        break;

        // Pause and stop act only when the row is the service's current track in this playlist.
        case PAUSE_ITEM: {
            if ((audioService != null) && (playlist != null)) {
                boolean isPlayingThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    Intent intent =
                        new Intent(audioService
                                   .getPauseAction(), null, this,
                                   audioService
                                   .getClass());
                    startService(intent);
                }
            }
        }
        break;

        case STOP_ITEM: {
            if ((audioService != null) && (playlist != null)) {
                boolean isPlayingThisPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 3;

                    audioService.setAutoStart(false);

                    Intent intent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        break;

        // Works on the selected row only. If that row is the service's current track here,
        // playback stops and itemDeleted is set even without the cache service; otherwise the
        // cache service must be bound. The row's cache progress is set to 0 whenever that service
        // exists, and the list redraws only when itemDeleted is set.
        case DELETE_ALL_ITEMS: {
            boolean itemDeleted = false;

            if ((audioService != null) && (playlist != null)) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                                && playlist.isCurrentIndex(position);

                if (isPlayingThisPlaylist) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Stop the player.
                    audioService.stopPlayback();

                    // Delete the cached file if there is one.
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }

                    itemDeleted = true;
                } else if (audioCacheService != null) {
                    // Delete the cached file if there is one.
                    audioCacheService.setProgress(playlist.getUri(position), 0);

                    itemDeleted = true;
                }

                if (itemDeleted) {
                    // Refresh the list.
                    RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        break;

        default:
            return super.onContextItemSelected(item);
        } // switch

        return true;
    } // onContextItemSelected

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio69198_activity_title);

        // The controls stub is inflated with radio_controls. NO_ID leaves the id from that layout
        // on the inflated view; if inflation returns null, the stub is hidden.
        ViewStub musicControlButtons = (ViewStub)findViewById(R.id.music_controls);

        if (musicControlButtons != null) {
            musicControlButtons.setLayoutResource(R.layout.radio_controls);

            musicControlButtons.setInflatedId(View.NO_ID);

            View inflatedControls = musicControlButtons.inflate();

            if (inflatedControls == null) {
                // Hide the music controls.
                musicControlButtons.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick.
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

        // Get the recycler view from the layout.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Use this setting to improve performance if you know that changes in content do not change
        // the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means unresolved; the id is looked up once.
        if (appNameId == -1) {
            appNameId = ColorResolver.resolve(this);
        }

        // Start playing track 0 on launches when there is no saved instance state and the activity
        // was not launched from a notification.
        boolean gettingTrackInfo;
        boolean fromNotification = false;

        // Recreation restores the info-dialog fields, the title text and the refresh flags under
        // the keys onSaveInstanceState writes. A saved pending item means a lookup was under way,
        // so gettingTrackInfo becomes true.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem)savedInstanceState
                .getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of the first track is requested only on a fresh launch that did not come from a
        // notification. The AutoPlayTrack extra is read in either case.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded from its saved file with a
        // maximum age of one day (86,400,000 ms), or age 0 while a track-info dialog is shown or
        // being fetched. A static playlist is built from the resource arrays at once and shown.
        if (!Radio69198_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio69198_track_types
                                                       , R.array.Radio69198_track_files);

            if (playlistExpandable) {
                // Need to refresh the playlist.
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? MILLISECS_PER_DAY : 0L);
            } else {
                // Static playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio69198/radio_playlist_3";
                Playlist.PlaylistExpander expander2 = expander
                       .fromResources(this, R.array.Radio69198_track_files,
                            R.array.Radio69198_track_titles, R.array
                            .Radio69198_track_descriptions, R.array
                            .Radio69198_track_types);
                expander2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander2.shuffleMode =
                    getPlaylistMode();
                expander2.repeatMode =
                    Playlist.RepeatMode.OFF;
                expander2.id =
                    getClass().getName();

                playlist = expander2
                           .build();

                setupList();
            }
        } else {
            // The manager is busy. On a fresh launch, expandability is worked out here because no
            // saved flag exists, and the spinner starts if the manager is expanding. The result
            // arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio69198_track_types
                                                           , R.array.Radio69198_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio69198_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the hardware volume controls affect the music stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Opaque white asks applyThemeColor to use the toolbar theme's primary colour.
        applyThemeColor(0xffffffff);
    } // onCreate

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age. The outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from storage.
        Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.action.LOAD", null, this,
                                   Radio69198_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME",
                        "Radio69198_playlist.json");
        intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    } // loadPlaylist

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio69198_activity_title);
    } // getActivityTitleForAnalytics

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    } // getActivityTypeForAnalytics

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray

    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    } // isParentReachable

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled

    /**
     * Back from the write-settings screen. If the grant now holds and a request is pending, it
     * continues into the storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTION_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // Check if the permission was granted.  Continue if it was.
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed

    /**
     * Managed dialogs. The info dialog inflates a fresh view, kept in trackInfoView for
     * onPrepareDialog to fill, and both its OK and cancel clear showingTrackInfo. The progress
     * dialog, when cancelled, stops a running lookup and removes itself, so the next showDialog
     * builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog ret = null;

        switch (id) {
        case DIALOG_SHOW_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView).
            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            });
            ret = builder.create();
        }
        break;

        case DIALOG_GET_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Stop the task if it's running.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            });
            ret = progressDialog;
        }
        break;

        default:
            ret = super.onCreateDialog(id);
        }

        return ret;
    } // onCreateDialog

    /**
     * Share is shown as an always-visible action. The refresh item stays only when refreshNeeded
     * is set, and a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            // Show the share action in the app bar.
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the menu item.
            menu.removeItem(R.id.share);
        }

        // Check if we need a refresh option.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    } // onCreateOptionsMenu

    /**
     * Loads the ad into the content container again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adContainer);
    } // onDelayedAdLoad

    /**
     * Cancels any running info lookup and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel the show track info task.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;

        // Clear the audio service.
        audioService = null;

        super.onDestroy();
    } // onDestroy

    /**
     * Returning false for the mode items and for unknown ids lets the superclass handle them as
     * well. Share text comes from the service's now-playing text plus the URI of a remote current
     * item, otherwise from the selected row, otherwise from the app-name fallback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rval = true;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.share:
            String text = "";

            if ((audioService != null) && audioService.hasTrack()) {
                // Get the track.
                String title = audioService.getNowPlayingText();

                if ((title != null) && (title.length() > 0)
                    && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();

                if (item2 != null) {
                    if (item2.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }

                        text += item2.uri;
                    }
                }
            } else if ((playlist != null)
                       && (playlist.getCurrentIndex() != -1)) {
                // Not playing - show currently selected track.
                AudioItem item2 = playlist.getCurrentItem();

                text = describeTrack(item2);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, ColorResolver.resolve(this, appNameId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            startActivity(shareIntent);
            break;

        // This item shows the no_current_track toast whatever the playback state.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            break;

        // The list position is saved before expanding, so setupList scrolls back to it when the
        // new list arrives.
        case R.id.refresh:
            // Save current position.
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio69198");
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            rval = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            rval = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                rval = false;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                rval = false;
            }

            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                rval = false;
            }

            break;

        default:
            rval = false;
        }

        return rval || super.onOptionsItemSelected(item);
    } // onOptionsItemSelected

    /**
     * Saves the list position and modes on each pause; retainingInstance resets here after a
     * configuration-change retain.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the list state.
        saveListState();
        retainingInstance = false;
    } // onPause

    /**
     * Fills the managed dialogs each time they are shown. The info dialog shows each section, with
     * its heading and divider, only when its text is non-empty. The progress dialog starts
     * whichever lookup suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_SHOW_TRACK_INFO:
            // Filled only while showingTrackInfo is set and the dialog view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView2 = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView2 != null) {
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        titleView2.setText(trackTitle);
                    } else {
                        titleView2.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text to show.
                    // Hide items.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text to show.
                    // Hide items.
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView pubDateText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (pubDateText != null) {
                        pubDateText.setText(trackYear);
                        pubDateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text to show.
                    // Hide items.
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (pubDateText != null) {
                        pubDateText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text to show.
                    // Hide items.
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        // Scrolling is posted so it runs after this pass, restoring the offset
                        // saved before recreation.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // No text to show.
                    // Hide items.
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }

            break;

        case DIALOG_GET_TRACK_INFO:

            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;

                // Live streams: a URI equal to lastBadUrl skips the network lookup and shows empty
                // stream info; any other URI is fetched by StreamInfoTask.
                if (item.type.isLiveStream()) {
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackItem = item;

                        // A failed lookup records the stream's URI as bad.
                        StreamInfoTask.DownloadCallback taskListener = new Radio69198$15(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    } else {
                        // We already know the stream can't get info.
                        // Show success with blank values.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoCallback taskListener = new Radio69198$16(this, item);

                    // Asset items open a descriptor under the playlist folder; for example, folder
                    // audio and file a.mp3 give audio/a.mp3. An IOException clears the lookup
                    // state and posts the fallback. All other items are fetched by RemoteInfoTask.
                    if (item.isAsset()) {
                        // Use an asset file.
                        AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                        infoTask = assetInfoTask;

                        try {
                            String uri = item.uri;
                            String path = playlist != null ? playlist.folder : null;

                            if ((path != null) && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // The item's own info is shown.
                                handler.post(new Radio69198$17(this, item));
                            }
                        }
                    } else {
                        // Use a remote file.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
                        infoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                // Track no longer pending.
                // Close the dialog, with a toast.
                if (handler != null) {
                    handler.post(new Radio69198$18(this));
                }
            }

            break;

        default:
            break;
        } // switch
    } // onPrepareDialog

    /**
     * Last live-stream URI recorded as failing, restored in onCreate and saved under LastBad7Html.
     * It is volatile so a write from a worker thread is visible to the main thread.
     */
    volatile String lastBadUrl;

    /**
     * A null URI counts as already known, so no lookup starts for it.
     */
    private boolean isNewBadUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    } // isNewBadUrl

    /**
     * May be called from a worker thread. The lookup state is cleared at once and the dialog work
     * is posted to the main thread, where the progress dialog is removed, the fields are refilled
     * and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Close the dialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String shoutcastText;

                    // The identity test against empty() marks the absence of stream info. The
                    // title stays the item's own and the stream text is empty.
                    if ((info == null) || (info == ShoutcastInfo.empty()))  {
                        // No stream info.
                        trackTitle = item.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after two line
                        // separators. Example: item Station and song Tune give Station, a blank
                        // line, then Tune.
                        trackTitle = (info.getSongTitle().length() > 0) ? item.title
                                     + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // A status of 0 reads as offline and anything else as online. The listener
                        // counts and the bitrate follow, each on its own line.
                        shoutcastText = getString(info.status != 0
                                                  ? R.string.metadata_status_online
                                                  : R.string.metadata_status_offline)
                                        + lineSeparator
                                        + getString(R.string.metadata_current_listeners,
                                                    Integer.valueOf(info.currentListeners),
                                                    Integer.valueOf(info.uniqueListeners))
                                        + lineSeparator
                                        + getString(R.string.metadata_peak_listeners,
                                                    Integer.valueOf(info.peakListeners))
                                        + lineSeparator
                                        + getString(R.string.metadata_max_listeners,
                                                    Integer.valueOf(info.maxListeners))
                                        + lineSeparator
                                        + getString(R.string.metadata_bitrate,
                                                    Integer.valueOf(info.bitrate));
                    }

                    trackShoutcast = shoutcastText;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info.
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadUrl(item.uri);
                } // run
            });
        }
    } // showTrackInfo

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);

        return ret;
    } // onPrepareOptionsMenu

    /**
     * Request codes are the sound types passed by setSoundWithPermission, and a grant sets the
     * sound for the pending row. The pending pair is cleared afterwards whatever the result,
     * including for codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case CONTEXT_MENU_SET_AS_RINGTONE_REQUEST_CODE:
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case CONTEXT_MENU_SET_AS_NOTIFICATION_REQUEST_CODE:
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case CONTEXT_MENU_SET_AS_ALARM_REQUEST_CODE:
            if ((grantResults.length > 0)
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear the pending actions.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult

    /**
     * For expandable playlists, a manager that finished expanding is asked to expand again, and a
     * saved playlist is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio69198_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    } // onRestart

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState

    @Override
    public void onResume() {
        super.onResume();
    } // onResume

    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
     * view only while the info dialog shows; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState

    /**
     * Binds the audio service with a START intent unless a binding exists or is pending, starts
     * and binds the cache service, registers each receiver once, then refreshes the now-playing
     * views.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Try to bind the service.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent i =
                new Intent("com.mivorio.dev335074.app379109.audio.action.START", null,
                           this,
                           AudioService.class);
            i.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE",
                       3);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache is started, so that it outlives the screen while it downloads, and bound.
        if (!cacheBound) {
            Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the field after unregistering, so each start registers it once.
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
            IntentFilter filter =
                new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter2 = new IntentFilter(
                "com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter2.addAction("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev335074.app379109.Radio69198.PlaylistManager.broadcast.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter2);
            }
        }

        updateNowPlaying();
    } // onStart

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        } // onReceive
    } // AudioCacheServiceReceiver

    /**
     * Mirror of onStart. It stops progress updates and saves an expandable playlist unless the
     * manager is saving or expanding. It then cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }

        if (playlistExpandable) {
            boolean isExpanding = Radio69198_PlaylistManager.isSavingOrExpanding(this);

            if (!isExpanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            // Cancel the sync task.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending counts as well, since bindService was already called for it.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Cleared so the next start looks the views up again. A null titleView also lets
        // updateNowPlaying write the title.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    } // onStop

    /**
     * An opaque white title colour means there is no colour for the controls, so they are left as
     * they are; any other colour paints the controls bar. The action colour always goes to
     * applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int actionColor) {
        if (titleColor != 0xffffffff) {
            toolbarColor = titleColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(actionColor);
    } // onToolbarSwatchReady

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint

    /**
     * Layout inflated for this screen.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView

    /** For the extracted track-info callbacks: the lookup is over. */
    static void resetTrackInfoDialog(Radio69198 radio) {
        radio.infoTask = null;
        radio.pendingTrackItem = null;
    }

    /** For the extracted track-info callbacks: the dialog starts at its top. */
    static void refreshTrackInfoFields(Radio69198 radio) {
        radio.trackInfoScrollY = 0;
    }

    /** For the extracted track-info callbacks: nothing is left to do before the dialog shows. */
    static void dismissTrackInfoProgress(Radio69198 radio) {
    }

    /**
     * Opaque white selects the primary colour of the toolbar theme, when that attribute resolves;
     * any other value is used as is. The secondary colour is derived from the primary. Play,
     * pause, stop and the title and time text are tinted with the primary.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == 0xffffffff) {
            int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attrId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
            }
        } else {
            primaryColor = newColor;
        }

        secondaryColor = primaryColor;

        int attrId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attrId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrId),
                                                          primaryColor);
        }

        ImageView btn = (ImageView)findViewById(R.id.play);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);

        if (tv != null) {
            // Change the title text to the primary color.
            tv.setTextColor(primaryColor);
        }

        tv = (TextView)findViewById(R.id.time_current);

        if (tv != null) {
            // Change the time text to the primary color.
            tv.setTextColor(primaryColor);
        }

        btn = (ImageView)findViewById(R.id.stop);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyThemeColor

    /**
     * Ids of the managed dialogs: 3 is the progress dialog of a lookup, 2 the info dialog.
     */
    static private final int DIALOG_GET_TRACK_INFO = 3;
    static private final int DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    static final private int ACTION_MANAGE_WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * These sound codes also serve as permission request codes in setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    static final private int CONTEXT_MENU_SET_AS_RINGTONE_REQUEST_CODE = 1;

    static final private int CONTEXT_MENU_SET_AS_NOTIFICATION_REQUEST_CODE = 2;

    static final private int CONTEXT_MENU_SET_AS_ALARM_REQUEST_CODE = 3;

    // Context menu groups.
    private static final int SET_AS_RINGTONE = 1;
    private static final int SET_AS_NOTIFICATION = 2;
    private static final int SET_AS_ALARM = 3;
    private static final int SHARE_ITEM = 4;
    private static final int SHOW_ITEM_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_ITEM = 12;
    private static final int UNQUEUE_ITEM = 13;
    private static final int DOWNLOAD_AND_PLAY_NOW = 14;
    private static final int STREAM_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int DELETE_ALL_ITEMS = 18;
    private static final int DELETE_ITEM = 19;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, which fits in an int; it widens to long when passed to
     * loadPlaylist.
     */
    static private final int MILLISECS_PER_DAY = 1000 * 60 * 60 * 24;
    /**
     * Sound type and row of a set-as request waiting for a permission; -1 when none is waiting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Created on first use by showToast.
     */
    private Toast toast = null;
}
