/*
 * Runs a radio playlist screen. It lists the tracks in a RecyclerView, turns play, pause, stop,
 * skip, shuffle and repeat choices into start intents for a bound AudioService, and mirrors the
 * service's state back into the controls from local broadcasts. The playlist is either built here
 * from resource arrays or, when expandable, loaded and expanded by Radio162167_PlaylistManager,
 * whose broadcasts hand the result back to be synced with the service and the adapter. A bound
 * AudioCacheService tracks downloaded files, and once it connects a background CacheSyncTask
 * brings each row's cache state up to date. onStart binds both services and registers the
 * receivers, and onStop undoes each of these steps and saves an expandable playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons and as the adapter's listener for row taps
 * and row context menus, so every user action on the screen arrives in a method of this class.
 */
public class Radio162167 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.AdapterContextListener {
   /**
    * Static, so every instance of the screen shares one helper; in this class only
    * isParentReachable consults it.
    */
   private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
   /**
    * Background color last received from onToolbarSwatchReady, painted onto the controls bar.
    */
   private int controlsColor;
   /**
    * Last text put in the title view. It survives rotation through the saved state, and on Stopped
    * it is compared with the no_track string to decide whether to blank it.
    */
   private String statusText;
   private AudioService audioService;
   /**
    * A non-null receiver means it is registered: onStart registers a receiver only while it is
    * null, and onStop unregisters it and nulls it, so no receiver is registered twice.
    */
   private Radio162167.AudioServiceReceiver audioServiceReceiver;
   /**
    * Holds the result of the cache bindService call; the connection callback sets it again and a
    * disconnect or onStop clears it.
    */
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private Radio162167.SetRingtoneReceiver setRingtoneReceiver;
   private Radio162167.PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * Background pass that reconciles the rows' cache states. It is started when the cache connects
    * and cancelled in onStop.
    */
   private Radio162167.CacheSyncTask infoTask;
   /**
    * Content view of dialog 2. onCreateDialog inflates it, and onPrepareDialog and
    * onSaveInstanceState search it for child views.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the track-info dialog. It is saved on rotation, reapplied after the
    * description is filled, and reset to 0 for each fresh showing.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo strings are what dialog 2 displays. fillTrackInfo sets them, and they pass
    * through the saved instance state so that a rebuilt dialog shows the same data.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is under way. It is saved as a parcelable, so after a rotation dialog
    * 3 finds it again and restarts the lookup.
    */
   AudioItem currentItem;
   /**
    * Running lookup task; cancelling the progress dialog or destroying the activity cancels it.
    */
   TrackInfoTask currentTask;
   /**
    * onPrepareDialog compares this with a live stream's uri, so that a stream already recorded as
    * bad is shown without a new lookup. It is kept across rotation.
    */
   volatile String lastBadHtml;
   /**
    * Chooses between the manager path and building the list from resources, and decides whether
    * onStop saves the list and onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * Set only on a fresh launch that did not come from a notification. Once both playlist and
    * service are ready the first track is played if allowed, and the flag is then cleared so it
    * acts once.
    */
   private boolean autoPlayFirst;
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Holds a request to expand the refresh action that arrived before the options menu existed;
    * onCreateOptionsMenu replays it.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh action. It is set only for expandable playlists.
    */
   private boolean needRefreshAction;
   /**
    * True while dialog 2 should be visible. The OK button and cancel clear it, and it is saved
    * across rotation.
    */
   boolean showingTrackInfo;
   /**
    * List shown by the adapter. When the service already holds the same list, this field is
    * replaced by the service's object so that row state and service state are one object.
    */
   private Playlist playlist;
   private AsyncLoadTask loadTask;
   private SeekBar seekBar;
   private TextView timeCurrentView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * -1 means not yet resolved. onCreate resolves it once through ColorResolver, and it is passed
    * again when the fallback share text is built.
    */
   int accentColor;
   /**
    * The sound request waiting for a permission answer: the request code (1 ringtone, 2
    * notification, 3 alarm) and, in pendingRequestType, the row position. Both go back to -1
    * whenever the flow ends, whether it is granted, refused or cancelled.
    */
   private int pendingRequestCode;
   private int pendingRequestType;
   /**
    * Read from PodcastPreferences each time onStart runs.
    */
   private PlayerType playerMode;
   /**
    * One toast is created lazily and reused, with its text replaced for each message.
    */
   private Toast statusToast;
   private int primaryColor;
   private int secondaryColor;
   /**
    * serviceBound tracks a live connection. bindRequested covers the gap between bindService and
    * onServiceConnected, so onStart does not bind twice and onStop still unbinds.
    */
   private boolean serviceBound;
   private boolean bindRequested;
   /**
    * These flags gate which context-menu entries are added and acted on. As set in the constructor
    * only sharing is enabled, and nothing else in this class changes them.
    */
   private boolean ringtoneAllowed;
   private boolean notificationAllowed;
   private boolean alarmAllowed;
   private boolean shareAllowed;
   private boolean shareVisible;
   /**
    * Flipped on every blink tick to alternate the time text between shown and hidden.
    */
   private boolean blinkVisible;
   /**
    * Created in the constructor with the constructing thread's looper, so the dialog work posted
    * to it runs on the UI thread.
    */
   private final Handler handler;
   private int displayRotation;
   /**
    * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It takes priority
    * over autoPlayFirst and is consumed once it has been acted on.
    */
   private int autoPlayTrack;
   private ServiceConnection playerConnection;
   private ServiceConnection cacheConnection;
   /**
    * Blinks the time text while playback is paused.
    */
   private BlinkController progressBlinker;
   /**
    * Updates the seek bar and time once, then reposts itself every second while the service plays,
    * so the loop ends by itself on pause or stop.
    */
   private Runnable progressRunnable;

   /**
    * Only sets defaults and builds the callbacks; none of them does anything until onCreate and
    * onStart attach views and services.
    */
   public Radio162167() {
      this.accentColor = -1;
      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
      this.playerMode = PlayerType.STREAM;
      this.statusToast = null;
      this.primaryColor = -536870913;
      this.secondaryColor = -536870913;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneAllowed = false;
      this.notificationAllowed = false;
      this.alarmAllowed = false;
      this.shareAllowed = true;
      this.shareVisible = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.autoPlayTrack = -1;
      // Bound to AudioService in onStart or playTrack. On connection it syncs the controls,
      // reconciles the two playlists, and serves any pending auto-play.
      this.playerConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. Every later step checks audioService
            // for null before using it.
            Radio162167.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio162167.this.serviceBound = true;
            // Brings the controls in line with whatever the service was already doing before this
            // screen bound.
            Radio162167.this.refreshPlaybackUi();
            // A service paused on this list starts the blink here, as the Paused broadcast handler
            // in AudioServiceReceiver does.
            if(Radio162167.this.audioService != null && Radio162167.this.isPlayingCurrentPlaylist() && Radio162167.this.audioService.getState() == AudioService.PlaybackState.Paused) {
               Radio162167.this.startBlinking();
            }

            if(Radio162167.this.playlist != null && Radio162167.this.audioService != null) {
               Playlist servicePlaylist = Radio162167.this.audioService.getPlaylist();
               if(servicePlaylist != null && servicePlaylist.size() != 0) {
                  // Same list on both sides: the activity adopts the service's object, so the
                  // current index and playback state come from the service, and the adapter is
                  // pointed at that object.
                  if(Radio162167.this.playlist.isSamePlaylist(servicePlaylist)) {
                     Radio162167.this.playlist = servicePlaylist;
                     Radio162167.this.audioService.playerType = 3;
                     Radio162167.this.audioService.setAutoStart(false);
                     PlaylistAdapter adapter = (PlaylistAdapter)Radio162167.this.recyclerView.getAdapter();
                     if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               } else {
                  // The service has no list or an empty one, so it is handed this screen's list
                  // together with playerType 3 and setAutoStart(false).
                  Radio162167.this.audioService.setPlaylist(Radio162167.this.playlist);
                  Radio162167.this.audioService.playerType = 3;
                  Radio162167.this.audioService.setAutoStart(false);
               }

               // Auto-play is allowed only when the service is stopped, or paused on some other
               // list, so a track that is playing is never cut off. Example: a service paused on
               // this same list gives false, and nothing starts.
               boolean canStart = Radio162167.this.audioService.isStopped() || (Radio162167.this.audioService.isPaused() && !Radio162167.this.playlist.isSamePlaylist(Radio162167.this.audioService.getPlaylist()));
               // An explicit row wins over autoPlayFirst. Both requests are consumed whether or
               // not playback started, so a later reconnection does not replay them.
               if(Radio162167.this.autoPlayTrack >= 0) {
                  if(canStart) {
                     Radio162167.this.playTrack(Radio162167.this.autoPlayTrack);
                  }
                  Radio162167.this.autoPlayTrack = -1;
                  Radio162167.this.autoPlayFirst = false;
                  return;
               }

               if(Radio162167.this.autoPlayFirst) {
                  if(canStart) {
                     Radio162167.this.playTrack(0);
                  }
                  Radio162167.this.autoPlayFirst = false;
               }
            }
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            Radio162167.this.serviceBound = false;
         }
      };
      // Bound in onStart. The cache must be connected before the rows' cache states can be
      // checked.
      this.cacheConnection = new ServiceConnection() {
         @Override
         public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio162167.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio162167.this.cacheServiceBound = true;
            // The service is pointed at its cache file first, and this screen's own cache data is
            // merged in afterwards. The sync task below starts only after both steps.
            Radio162167.this.audioCacheService.selectFile("audio_cache.dat");
            Radio162167.this.audioCacheService.loadAndMerge("Radio162167_cache.dat");
            // With the cache at hand, the rows' cache states are brought up to date.
            Radio162167.this.infoTask = Radio162167.this.new CacheSyncTask();
            Radio162167.this.infoTask.activity = Radio162167.this;
            Radio162167.this.infoTask.execute();
         }

         @Override
         public final void onServiceDisconnected(ComponentName name) {
            Radio162167.this.cacheServiceBound = false;
            // With the reference gone, isFileCached answers false and the download, delete and
            // play-after-download actions fall back to start intents.
            Radio162167.this.audioCacheService = null;
            Radio162167.this.loadTask = null;
         }
      };
      // Each tick shows the time text as VISIBLE (0) or INVISIBLE (4). INVISIBLE keeps the view's
      // space, so the controls do not shift while blinking.
      this.progressBlinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Radio162167.this.timeCurrentView != null) {
               TextView view;
               int visibility;
               if(Radio162167.this.blinkVisible) {
                  view = Radio162167.this.timeCurrentView;
                  visibility = 0;
               } else {
                  view = Radio162167.this.timeCurrentView;
                  visibility = 4;
               }

               view.setVisibility(visibility);
               Radio162167.this.blinkVisible = !Radio162167.this.blinkVisible;
            }

         }
      });
      this.progressRunnable = new Runnable() {
         @Override
         public final void run() {
            // The position is read straight from the service; -1 means there is no position and
            // shows as 0:00.
            if(Radio162167.this.audioService != null) {
               if(Radio162167.this.seekBar != null) {
                  int position = Radio162167.this.audioService.getPosition();
                  if(position != -1) {
                     Radio162167.this.seekBar.setProgress(position);
                     Radio162167.this.setTimeText(TimeFormat.format(position));
                  } else {
                     Radio162167.this.seekBar.setProgress(position);
                     Radio162167.this.setTimeText("0:00");
                  }

                  // Reposting only while playing ends the loop by itself. refreshPlaybackUi
                  // removes a pending run before posting, so two loops do not run side by side.
                  if(Radio162167.this.audioService.isPlaying()) {
                     Radio162167.this.seekBar.postDelayed(Radio162167.this.progressRunnable, 1000L);
                  }
               } else {
                  int position = Radio162167.this.audioService.getPosition();
                  if(position != -1) {
                     Radio162167.this.setTimeText(TimeFormat.format(position));
                  } else {
                     Radio162167.this.setTimeText("0:00");
                  }

                  if(Radio162167.this.audioService.isPlaying()) {
                     Radio162167.this.timeCurrentView.postDelayed(Radio162167.this.progressRunnable, 1000L);
                  }
               }
            }

         }
      };
   }

   /**
    * Builds the share line for a row. With a title, the metadata goes in parentheses: title Song,
    * artist A, album B, year 1999 gives Song (A, B, 1999); album B and year 1999 alone give Song
    * (B, 1999); none of the three gives plain Song. A remote item then has a space and its uri
    * appended. Without a title only the uri is used, or the empty string. The result becomes the
    * argument of the listening_to string.
    */
   private String describeItem(AudioItem item) {
      String result = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist;
            if(artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if(album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if(year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            String text;
            if(hasArtist || hasAlbum || hasYear) {
               StringBuilder builder = new StringBuilder();
               builder.append(title);
               builder.append(" (");
               text = builder.toString();
               if(hasArtist) {
                  text = text + artist;
                  if(hasAlbum) {
                     StringBuilder albumBuilder = new StringBuilder();
                     albumBuilder.append(text);
                     albumBuilder.append(", ");
                     albumBuilder.append(album);
                     text = albumBuilder.toString();
                  }

                  if(hasYear) {
                     StringBuilder yearBuilder = new StringBuilder();
                     yearBuilder.append(text);
                     yearBuilder.append(", ");
                     yearBuilder.append(year);
                     text = yearBuilder.toString();
                  }
               } else if(hasAlbum) {
                  StringBuilder albumBuilder = new StringBuilder();
                  albumBuilder.append(text);
                  albumBuilder.append(album);
                  text = albumBuilder.toString();
                  if(hasYear) {
                     StringBuilder yearBuilder = new StringBuilder();
                     yearBuilder.append(text);
                     yearBuilder.append(", ");
                     yearBuilder.append(year);
                     text = yearBuilder.toString();
                  }
               } else if(hasYear) {
                  StringBuilder yearBuilder = new StringBuilder();
                  yearBuilder.append(text);
                  yearBuilder.append(year);
                  text = yearBuilder.toString();
               }

               StringBuilder closeBuilder = new StringBuilder();
               closeBuilder.append(text);
               closeBuilder.append(")");
               text = closeBuilder.toString();
            } else {
               text = title;
            }

            result = text;
            if(item.isRemote()) {
               if(text.length() > 0) {
                  StringBuilder spaceBuilder = new StringBuilder();
                  spaceBuilder.append(text);
                  spaceBuilder.append(" ");
                  result = spaceBuilder.toString();
               }

               StringBuilder uriBuilder = new StringBuilder();
               uriBuilder.append(result);
               uriBuilder.append(item.uri);
               result = uriBuilder.toString();
            }
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               result = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, result);
   }

   /**
    * Second step of the sound flow, reached once system settings may be written. The request is
    * parked in the pending fields first, because the rationale dialog and the permission prompt
    * answer later. If storage permission is already held the sound is set at once: code 1 sets
    * type 1, 2 sets type 2, and 3 sets type 4, which getRingtoneTypeName names as the alarm sound.
    */
   private void checkPermissionAndSetSound(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestType = position;
      // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the storage permission is
      // still missing.
      if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         // When the system asks for a rationale, the reason is shown first and the prompt is
         // issued only after OK (BUTTON_POSITIVE, -1). Cancel (BUTTON_NEGATIVE, -2), any other
         // button, or dismissal clears the parked request.
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  case -2:
                     Radio162167.this.pendingRequestCode = -1;
                     Radio162167.this.pendingRequestType = -1;
                     return;
                  case -1:
                     ActivityCompat.requestPermissions(Radio162167.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio162167.this.pendingRequestCode);
                     return;
                  default:
                     Radio162167.this.pendingRequestCode = -1;
                     Radio162167.this.pendingRequestType = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio162167.this.pendingRequestCode = -1;
                  Radio162167.this.pendingRequestType = -1;
               }
            });
         } else {
            // The request code doubles as the sound selector, so onRequestPermissionsResult knows
            // which sound to set.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setAsRingtone(position, 1);
            break;
         case 2:
            this.setAsRingtone(position, 2);
            break;
         case 3:
            this.setAsRingtone(position, 4);
         }

         this.pendingRequestCode = -1;
         this.pendingRequestType = -1;
      }

   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
    * through unchanged; for example 86400000 is 24 hours. The answer arrives as a PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED broadcast.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.action.LOAD", null, this, Radio162167_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162167_playlist.json");
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Finishes a lookup. currentTask and currentItem are cleared first, so onSaveInstanceState no
    * longer saves a lookup that has ended. The dialog work is posted to the handler so it runs on
    * that thread whoever calls this, and it removes the progress dialog before showing the info
    * dialog.
    */
   private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
      this.currentTask = null;
      this.currentItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio162167.this.removeDialog(3);
               Radio162167.this.fillTrackInfo(item, info);
               Radio162167.this.trackInfoScrollY = 0;
               Radio162167.this.showingTrackInfo = true;
               // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills the
               // views only while it is true.
               Radio162167.this.showDialog(2);
               Radio162167.this.isDifferentFromLastBad(item.uri);
            }
         });
      }

   }

   /**
    * Only the title, the Shoutcast statistics and the description are filled. Artist, album and
    * year are set empty, so onPrepareDialog hides those sections. Example: song title Song on an
    * item titled Station gives Station, two line separators, then Song.
    */
   private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
      String shoutcastText;
      // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as having
      // no information.
      if(info != null && info != ShoutcastInfo.empty()) {
         String separator = System.getProperty("line.separator");
         if(info.getSongTitle().length() > 0) {
            StringBuilder titleBuilder = new StringBuilder();
            titleBuilder.append(item.title);
            titleBuilder.append(separator);
            titleBuilder.append(separator);
            titleBuilder.append(info.getSongTitle());
            this.trackInfoTitle = titleBuilder.toString();
         } else {
            this.trackInfoTitle = item.title;
         }

         StringBuilder builder = new StringBuilder();
         // A non-zero status reads as online and zero as offline. Each statistic after it takes
         // its own line.
         builder.append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
         builder.append(separator);
         builder.append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
         builder.append(separator);
         builder.append(this.getString(R.string.metadata_peak_listeners, info.peakListeners));
         builder.append(separator);
         builder.append(this.getString(R.string.metadata_max_listeners, info.maxListeners));
         builder.append(separator);
         builder.append(this.getString(R.string.metadata_bitrate, info.bitrate));
         shoutcastText = builder.toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   /**
    * OK and Cancel share one listener, which tells them apart by the button code it receives. The
    * cancel listener covers dismissal by back or an outside touch.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause shows only while playing and only when the service plays this screen's list; in every
    * other case play shows. Each button is looked up on first use when it is not yet cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if(playing && this.isPlayingCurrentPlaylist()) {
         showPause = true;
      } else {
         showPause = false;
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * A row counts as cached only when the cache service is bound, the name is non-empty, and the
    * file at the service's path for that name exists on disk.
    */
   private boolean isFileCached(String path) {
      return this.audioCacheService != null && path != null && path.length() > 0 && (new File(this.audioCacheService.getFilePath(path))).exists();
   }

   /**
    * A null uri gives false, so a live stream without a uri goes straight to showing empty stream
    * info instead of a lookup.
    */
   private boolean isDifferentFromLastBad(String uri) {
      return uri != null && !uri.equals(this.lastBadHtml);
   }

   /**
    * Parks the request, and after OK opens the system screen that lets this package write system
    * settings, with request code 50. onActivityResult checks the grant again on return and resumes
    * at checkPermissionAndSetSound. Cancel or dismissal clears the parked request.
    */
   private void requestWriteSettingsPermission(int requestCode, int position) {
      this.pendingRequestCode = requestCode;
      this.pendingRequestType = position;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -2:
               Radio162167.this.pendingRequestCode = -1;
               Radio162167.this.pendingRequestType = -1;
               return;
            case -1:
               Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
               Radio162167.this.startActivityForResult(intent, 50);
               return;
            default:
               Radio162167.this.pendingRequestCode = -1;
               Radio162167.this.pendingRequestType = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio162167.this.pendingRequestCode = -1;
            Radio162167.this.pendingRequestType = -1;
         }
      });
   }

   /**
    * Writes the shuffle mode to this screen's playlist and to the service's playlist, which can be
    * a different object, then stores it under PLAYLIST_MODE with a synchronous commit. A toast
    * appears only for a non-empty message, so the menu entries pass null and stay silent.
    */
   private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * The service receives the mode through setRepeatMode rather than by a write to its playlist,
    * and the mode is stored under REPEAT_MODE. A list that is freshly loaded or expanded is set
    * back to OFF by PlaylistManagerReceiver, whatever was stored here.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      SharedPreferences preferences = this.getPrefs();
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Makes a freshly loaded list take over from the service's copy without losing the service's
    * place in it. Nothing happens without a service or a new list.
    */
   private void syncPlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // If the service's object is already equal to this screen's list, nothing is carried
            // over except the playback state below.
            if(!servicePlaylist.isEqualTo((Object)this.playlist)) {
               // A service playing some other list keeps it: the method returns before
               // setPlaylist, so that list is left untouched.
               if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }

               // The service index is trusted only while it still points at the item the service
               // reports as current. Otherwise that item is searched in the new list, first as an
               // item and then by uri. Example: a service at index 3 on a track that moved to 5 in
               // the reloaded list gives 5.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem current = this.audioService.getCurrentItem();
                  if(current != null) {
                     index = newPlaylist.indexOf(current);
                     if(index == -1) {
                        index = newPlaylist.indexOf(current.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               // An index of -1 or one past the end of the new list leaves that list's current
               // index unchanged.
               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            newPlaylist.playbackState = this.audioService.getState();
         }

         // Also reached when the service has no playlist at all, so in that case the new list is
         // always handed over.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }

   }

   /**
    * Does nothing for null or empty text.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.statusToast != null) {
            this.statusToast.setText(message);
            this.statusToast.show();
         }
      }

   }

   /**
    * Looks up the time view on first use and caches it.
    */
   private void setTimeText(String text) {
      if(this.timeCurrentView == null) {
         this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeCurrentView != null) {
         this.timeCurrentView.setText(text);
      }

   }

   /**
    * A color of -1 means the primary color of the toolbar theme is used; if that theme cannot be
    * resolved, primaryColor keeps its previous value. The secondary color is derived from the
    * primary color within the same theme. Play, pause and stop are tinted through SRC_IN, which
    * keeps only their shapes, and the title and time take the primary color as text color.
    */
   private void applyColorTheme(int color) {
      if(color == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.secondaryColor = this.primaryColor;
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeResId != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView titleView = (TextView)this.findViewById(R.id.track_title);
      if(titleView != null) {
         titleView.setTextColor(this.primaryColor);
      }

      TextView timeView = (TextView)this.findViewById(R.id.time_current);
      if(timeView != null) {
         timeView.setTextColor(this.primaryColor);
      }

      ImageView stopView = (ImageView)this.findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
    * valid, that it is not a live stream, and for type 1 the telephony check. The first check that
    * fails shows a long toast and stops. Otherwise SetRingtoneService receives the item, the
    * playlist folder and the type.
    */
   private void setAsRingtone(int position, int ringtoneType) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(position)) {
               item = this.playlist.getItem(position);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.type.isLiveStream()) {
                  // getRingtoneTypeName names the sound in the message. This class only passes 1,
                  // 2 or 4, so its throwing case 3 is not reached from here.
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // isNotGsmPhone is false only when a TelephonyManager exists and reports phone type
               // 0 (PHONE_TYPE_NONE). In that case a ringtone, type 1, is refused, while
               // notification and alarm sounds go ahead.
               if(!this.isNotGsmPhone() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * The text is stored even when no view can be found, so it is still saved with the instance
    * state and restored later.
    */
   private void setStatusText(String text) {
      this.statusText = text;
      if(this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }

   }

   /**
    * Sets the playlist's current index first, so the service sees the chosen row when it receives
    * the list. The row must exist in the adapter and a service reference must be held; otherwise
    * only the index moves. trackTitleView is dropped so that refreshPlaybackUi fetches the
    * now-playing text again. If the service is not bound yet, the start intent is also used to
    * bind.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      AudioItem item;
      if(adapter != null) {
         item = (AudioItem)adapter.getItem(index);
      } else {
         item = null;
      }

      if(item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         this.audioService.setAutoStart(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", index);
         this.startService(intent);
         this.trackTitleView = null;
         if(!this.serviceBound) {
            this.bindRequested = true;
            // The same start intent is reused for binding.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            this.refreshPlaybackUi();
         }
      }

   }

   /**
    * Maps 1 to the ringtone name, 2 to the notification-sound name and 4 to the alarm-sound name.
    * 3 and any other value throw IllegalArgumentException, for example Invalid type: 3.
    */
   private String getRingtoneTypeName(int ringtoneType) {
      int resId;
      switch(ringtoneType) {
      case 1:
         resId = R.string.ringtone;
         break;
      case 2:
         resId = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      case 4:
         resId = R.string.alarm_sound;
      }

      return this.getString(resId);
   }

   /**
    * Gives radio_event, the lowercase of Radio followed by _event.
    */
   private static String buildEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * Describes a new playlist from the resource arrays and registers it with the manager as its
    * current playlist before the EXPAND request starts, which saves the result as JSON afterwards.
    * Shuffle comes from resolvePlaylistMode and repeat starts OFF. The refresh action stays
    * expanded as a busy sign until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio162167_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Radio162167/radio_playlist_18";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = this.resolvePlaylistMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.id = this.getClass().getName();
      Radio162167_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio162167_track_files);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio162167_track_titles);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio162167_track_descriptions);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio162167_track_types);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162167_playlist.json");
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshItem();
   }

   /**
    * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
    * the saved row. Pending auto-play is served here as well as in onServiceConnected, by
    * whichever of the two first finds both a playlist and a service, under the same start rule.
    */
   private void setupAdapter() {
      if(this.recyclerView != null) {
         if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio162167));
         } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            // Whether or not the track could start, autoPlayTrack is consumed here and
            // autoPlayFirst is cleared below, so an explicit row also cancels a later first-track
            // play.
            if(this.autoPlayTrack >= 0) {
               boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               if(!this.autoPlayFirst) {
                  return;
               }

               boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                  this.playTrack(0);
               }
            }

            this.autoPlayFirst = false;
         }
      }

   }

   /**
    * Preferences file with a fixed name, separate from the activity-private preferences that hold
    * the list position.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Takes the mode from this screen's playlist, otherwise from the service, otherwise SEQUENTIAL.
    */
   private Playlist.ShuffleMode resolvePlaylistMode() {
      Playlist.ShuffleMode mode = null;
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Scrolls to the row saved by saveListPosition in the activity's own preferences, or to row 0
    * when none is saved.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = this.getPreferences(0);
      if(preferences != null) {
         int index = preferences.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

   }

   /**
    * Stores the first fully visible row, plus the playlist's state name and current index.
    * findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no row is
    * fully visible, and that is stored as 0.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(position == -1) {
            position = 0;
         }

         SharedPreferences preferences = this.getPreferences(0);
         if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
               editor.putInt("listIndex", position);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playbackState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * Stops the blinker and forces the time visible, because the last tick may have left it
    * INVISIBLE.
    */
   private void stopBlinking() {
      if(this.progressBlinker != null && this.timeCurrentView != null) {
         this.progressBlinker.stop();
         this.timeCurrentView.setVisibility(View.VISIBLE);
      }

   }

   private void startBlinking() {
      if(this.progressBlinker != null) {
         this.progressBlinker.start();
      }

   }

   /**
    * Resets the seek bar, looked up on first use, to 0 and the time text to 0:00.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Central check in this class: true only when a service is held and its playlist is the same
    * list as this screen's. Broadcasts and several controls use it to ignore playback of other
    * lists.
    */
   private boolean isPlayingCurrentPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
    */
   private boolean canWriteSettings() {
      boolean canWrite;
      if(Build.VERSION.SDK_INT >= 23) {
         canWrite = Settings.System.canWrite(this);
      } else {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * True when there is no TelephonyManager or the phone type is anything other than 0
    * (PHONE_TYPE_NONE).
    */
   private boolean isNotGsmPhone() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != 0;
   }

   /**
    * mounted is the value of Environment.MEDIA_MOUNTED.
    */
   private static boolean isExternalStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * Expands the refresh action view as a busy sign. If the menu does not exist yet, the request
    * is remembered in startProgressWhenReady and onCreateOptionsMenu replays it.
    */
   private void showRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }

   }

   /**
    * Clears the remembered request even without a menu item, so a later menu creation does not
    * show a stale busy sign.
    */
   private void hideRefreshItem() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Does nothing unless the service plays this screen's list. The title is set only when no title
    * view is cached. The position shows as 0:00 for -1 or when there is no track. While playing, a
    * pending progress run is removed before a new one is posted, so only one loop runs. Finally
    * play and pause are brought in line.
    */
   private void refreshPlaybackUi() {
      if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
         if(this.audioService.hasTrack()) {
            if(this.trackTitleView == null) {
               this.setStatusText(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            String time;
            if(position != -1) {
               time = TimeFormat.format(position);
            } else {
               time = "0:00";
            }

            this.setTimeText(time);
            if(this.audioService.isPlaying() && this.timeCurrentView != null) {
               this.timeCurrentView.removeCallbacks(this.progressRunnable);
               this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updatePlayPauseButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Registers the current playlist with the manager before SAVE starts, so that the manager
    * writes this object to the JSON file.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.action.SAVE", null, this, Radio162167_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", "Radio162167_playlist.json");
      Radio162167_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * A negative index is ignored; any other index plays that row and records a Play event.
    */
   @Override
   public final void onItemClick(int index) {
      if(index >= 0) {
         this.playTrack(index);
         buildEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio162167");
      }

   }

   /**
    * Item ids carry the row index and group ids carry the action, so onContextItemSelected can act
    * without remembering the row. Info (group 6) is offered only when the row holds an item, and
    * the ringtone entry needs both its flag and isNotGsmPhone.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.isNotGsmPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio162167_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 comes back from the write-settings screen. If the grant now holds and a request is
    * parked, the flow resumes at the storage-permission step; otherwise the parked request is
    * dropped. The superclass still sees every result.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
               this.checkPermissionAndSetSound(this.pendingRequestCode, this.pendingRequestType);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onClick(View view) {
      if(view == null) {
         return;
      }

      int id = view.getId();
      // Play hands this screen's list to the service and starts at its current index, or at 0 when
      // there is no playlist.
      if(id == R.id.play) {
         if(this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            this.startService(intent);
            buildEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio162167");
         }
      } else if(id == R.id.pause) {
         // Pause and stop are forwarded to the service whichever list it is playing.
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
      } else if(id == R.id.stop) {
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
      } else if(id == R.id.prev) {
         // Prev and next go to the service only when it plays this list. Otherwise they only move
         // the playlist's current index and redraw the rows, without starting playback.
         if(this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            return;
         }

         if(this.playlist != null) {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.next) {
         if(this.isPlayingCurrentPlaylist()) {
            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            return;
         }

         if(this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else if(id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE with a toast; any mode other than SEQUENTIAL
         // switches back to SEQUENTIAL.
         if(this.resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            return;
         }

         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      } else if(id == R.id.indicator_repeat) {
         // The current repeat mode is taken from the playlist, or as OFF when there is none.
         Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
         switch(repeatMode) {
         case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
         case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
         case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
         default:
            break;
         }
      }
   }

   /**
    * The group id selects the action and the item id holds the row index. An item id of -1 is
    * passed to the superclass, and so is any unknown group.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Stores the item and shows the progress dialog; onPrepareDialog then starts the lookup for
      // currentItem.
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               this.currentItem = selected;
               this.showDialog(3);
            }
         }
         return true;
      }

      // Groups 1 to 3 go through the write-settings check and then the storage permission before
      // setAsRingtone runs, each with its request code.
      switch(groupId) {
      case 1:
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetSound(1, itemId);
               break;
            }
            this.requestWriteSettingsPermission(1, itemId);
         }
         break;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetSound(2, itemId);
               break;
            }
            this.requestWriteSettingsPermission(2, itemId);
         }
         break;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.checkPermissionAndSetSound(3, itemId);
               break;
            }
            this.requestWriteSettingsPermission(3, itemId);
         }
         break;
      case 4:
         if(this.shareAllowed) {
            Intent intent = null;
            if(this.playlist != null) {
               AudioItem selected = this.playlist.getItem(itemId);
               if(selected != null) {
                  String text = this.describeItem(selected);
                  // When the described text is empty, the listening_to string is built from
                  // ColorResolver's value for the accent color instead.
                  String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.accentColor)) : text;
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(intent != null) {
               this.startActivity(intent);
            }
         }
         break;
      // Download then play, only for downloadable rows that are not live streams. A play intent
      // for the row, with the playlist id, the manager prefix and the title, is wrapped in a
      // PendingIntent. A second PendingIntent, which reloads the JSON playlist, rides inside it.
      // Each PendingIntent gets a fresh request code from IdGenerator, so it does not match an
      // earlier one built from the same intent.
      case 11:
         if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = this.playlist;
               String title = selected.title;
               Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio162167_PlaylistManager.getPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
               }

               Intent loadIntent = Radio162167_PlaylistManager.createLoadIntent(this, "Radio162167_playlist.json");
               playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(service != null) {
                  // With the cache bound the download starts directly; otherwise a DOWNLOAD start
                  // intent carries the same uri, the autoplay flag and the play intent.
                  if(this.audioCacheService != null) {
                     this.audioCacheService.startDownload(selected.uri, false, true, service);
                  } else {
                     Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", selected.uri);
                     downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", service);
                     this.startService(downloadIntent);
                  }

                  buildEventName();
                  this.getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio162167");
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Plain download under the same downloadable, non-live rule, with autoplay off when it goes
      // through a start intent.
      case 12:
         if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
               if(this.audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", selected.uri);
                  downloadIntent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               } else {
                  this.audioCacheService.download(selected.uri);
               }
            }
         }
         break;
      case 13:
         // Cancelling needs the bound cache; without it the selection does nothing.
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               this.audioCacheService.cancelDownload(selected.uri);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(itemId);
         buildEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Play", "Radio162167");
         break;
      // Pause and stop act only on the row the service is playing from this list; other rows are
      // ignored.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Resets the row's stored progress to 0, stopping playback first when it is the row now
      // playing. Rows redraw only when something changed, which needs either the cache or the
      // current row.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoStart(false);
               this.audioService.stopPlayback();
               if(this.audioCacheService != null) {
                  this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
               }
               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the row's cached file, directly through the bound cache or else through a DELETE
      // start intent.
      case 19:
         if(this.playlist != null) {
            AudioItem selected = this.playlist.getItem(itemId);
            if(selected != null) {
               if(this.audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", selected.uri);
                  this.startService(deleteIntent);
               } else {
                  this.audioCacheService.deleteCachedFile(selected.uri);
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
    * Builds the controls and the list, restores the dialog and status state after a rotation, then
    * either asks the manager for an expandable playlist or builds a fixed one from resources and
    * shows it at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio162167_activity_title);
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // setInflatedId(-1), which is View.NO_ID, leaves the inflated root with the id from its
         // own layout.
         stub.setInflatedId(-1);
         if(stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // Used without a null check here and in several other methods, so the layout must provide
      // R.id.recycler.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.accentColor == -1) {
         this.accentColor = ColorResolver.resolve(this);
      }

      boolean restoringTrackInfo;
      // A saved lookup item counts as showing track info, and below that makes the playlist load
      // pass 0 as the max age instead of 24 hours.
      if(savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.currentItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.currentItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setStatusText(this.statusText);
         }

         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent intent = this.getIntent();
      boolean fromNotification;
      if(intent != null) {
         this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      } else {
         fromNotification = false;
      }

      // Auto-play of the first track happens only on a fresh launch that did not come from a
      // notification, never after a rotation.
      this.autoPlayFirst = savedInstanceState == null && !fromNotification;
      // If the manager is not already loading or expanding, an expandable list is requested from
      // it, or a fixed list is built here and shown. If the manager is busy, the playlist arrives
      // later through PlaylistManagerReceiver.
      if(!Radio162167_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio162167_track_types, R.array.Radio162167_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Radio162167/radio_playlist_18";
            Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio162167_track_files, R.array.Radio162167_track_titles, R.array.Radio162167_track_descriptions, R.array.Radio162167_track_types);
            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loaded.shuffleMode = this.resolvePlaylistMode();
            loaded.repeatMode = Playlist.RepeatMode.OFF;
            loaded.id = this.getClass().getName();
            this.playlist = loaded.build();
            this.setupAdapter();
         }
      } else {
         // On a fresh start the flags are worked out again; after a rotation they come from the
         // saved state.
         if(savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio162167_track_types, R.array.Radio162167_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // A running expansion is shown as busy from the start.
         if(Radio162167_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
      this.setVolumeControlStream(3);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 makes the controls take the toolbar theme's color until onToolbarSwatchReady supplies
      // one.
      this.applyColorTheme(-1);
   }

   /**
    * Dialog 2 is the track-info sheet, with its view kept in trackInfoView. Dialog 3 is an
    * indeterminate progress dialog. While a lookup runs, cancelling dialog 3 aborts the lookup and
    * removes the dialog, so the next showDialog(3) builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               Radio162167.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               Radio162167.this.showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(Radio162167.this.currentTask != null) {
                  Radio162167.this.currentTask.cancel(true);
                  Radio162167.this.currentTask = null;
                  Radio162167.this.currentItem = null;
                  Radio162167.this.removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Dialog 2 is refilled from the trackInfo fields on each showing, and only while
    * showingTrackInfo is set. Empty sections are hidden with GONE.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleView != null) {
               // A missing or empty title shows the track_has_no_title string instead.
               titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  // The scroll is posted so that it runs after layout has taken in the new
                  // description; a scroll made before that would be limited by the old content
                  // height.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Radio162167.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         // Dialog 3 starts the lookup for currentItem each time it is shown, so a lookup restored
         // after a rotation runs again.
         final AudioItem item = this.currentItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // A live stream is queried only when its uri differs from the last bad one. A bad
               // or null uri shows the item with empty Shoutcast info at once.
               if(this.isDifferentFromLastBad(item.uri)) {
                  this.currentItem = item;
                  // Shows the info, and on a failed lookup remembers the uri as bad.
                  StreamInfoTask streamTask = new StreamInfoTask(new Radio162167$15(this, item));
                  this.currentTask = streamTask;
                  streamTask.execute(new String[]{item.uri});
                  return;
               }

               this.showTrackInfo(item, ShoutcastInfo.empty());
               return;
            }

            this.currentItem = item;
            TrackInfoCallback tagsListener = new Radio162167$16(this, item);
            // Assets are read through a file descriptor, with the playlist folder as a prefix when
            // one is set: folder music and uri a.mp3 open music/a.mp3. If openFd throws, the
            // lookup ends.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
               this.currentTask = assetTask;
               try {
                  String path = item.uri;
                  String folder = this.playlist.folder;
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.currentTask = null;
                  this.currentItem = null;
                  if(this.handler != null) {
                     // Shows what the item itself tells.
                     this.handler.post(new Radio162167$17(this, item));
                  }
                  return;
               }
            }

            // Any other item is looked up remotely by its uri.
            RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
            this.currentTask = remoteTask;
            remoteTask.execute(new String[]{item.uri});
            return;
         }

         // With no item to look up, the progress dialog is dismissed with a toast.
         if(this.handler != null) {
            this.handler.post(new Radio162167$18(this));
         }
      }

   }

   /**
    * Share is pinned to the action bar (2 is SHOW_AS_ACTION_ALWAYS) or removed from the menu. The
    * refresh item is kept only when needRefreshAction is set, and a busy state requested earlier
    * is replayed now that the item exists.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      if(this.shareVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.startProgressWhenReady) {
            this.showRefreshItem();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   /**
    * Loads the ad again into the same container onCreate used.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running lookup and drops the service reference before the superclass tears down.
    */
   @Override
   public void onDestroy() {
      if(this.currentTask != null) {
         this.currentTask.cancel(true);
         this.currentTask = null;
      }

      this.currentItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch(item.getItemId()) {
      // Only shows a toast saying there is no current track.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Saves the list position first, then rebuilds the playlist from resources through the
      // manager.
      case R.id.refresh:
         this.saveListPosition();
         this.expandPlaylist();
         buildEventName();
         this.getActivityTitleForAnalytics();
         Analytics.trackEvent("Radio", "Refresh", "Radio162167");
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         } else {
            handled = false;
         }
         break;
      // With a track in the service, the now-playing text is used unless it is empty or equals
      // no_track, followed by the uri for a remote item. Failing that, the playlist's current row
      // is described. With nothing at all, the listening_to string takes ColorResolver's value for
      // the accent color.
      case R.id.share:
         String text = "";
         if(this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               text = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem current = this.audioService.getCurrentItem();
            if(current != null && current.isRemote()) {
               if(text.length() > 0) {
                  text = text + " ";
               }

               text = text + current.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeItem(this.playlist.getCurrentItem());
         }

         String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ColorResolver.resolve(this, this.accentColor)) : text;
         Intent intent = new Intent("android.intent.action.SEND");
         intent.setType("text/plain");
         intent.putExtra("android.intent.extra.TEXT", shareText);
         this.startActivity(intent);
         handled = true;
         break;
      // The shuffle entries set the mode but report false, so the superclass also receives them.
      case R.id.shuffle_mode_off:
         this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         handled = true;
         break;
      default:
         handled = false;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position and playback state are saved each time the screen leaves the foreground.
      this.saveListPosition();
      this.retainingInstance = false;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 map to sound types 1, 2 and 4 as in checkPermissionAndSetSound, and the
    * row comes from pendingRequestType. An empty result array, as on an interrupted request,
    * counts as refused. The pending fields are cleared for every code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingRequestType, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingRequestType, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setAsRingtone(this.pendingRequestType, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
   }

   /**
    * For an expandable list, the manager's last status decides what happens: EXPANDED expands
    * again from resources, SAVED reloads the file with a 24-hour max age, and any other status
    * does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdHelper.resume();
         PlaylistStatus status = Radio162167_PlaylistManager.readStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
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
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys must match those read in onCreate. The dialog's scroll is read from its view only while
    * the dialog is shown, and only then is it written.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.currentItem != null) {
         outState.putParcelable("GettingTrackInfo", this.currentItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binding uses a START intent and BIND_AUTO_CREATE. The receivers listen through
    * LocalBroadcastManager, so only broadcasts sent inside this app reach them.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerMode = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      // The cache is started, so that it outlives the screen while it downloads, and bound.
      if(!this.cacheServiceBound) {
         Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
         this.startService(cacheIntent);
         // cacheServiceBound takes the result of bindService, so a bind that failed is tried again
         // on the next onStart.
         this.cacheServiceBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Radio162167.AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.setRingtoneReceiver = new Radio162167.SetRingtoneReceiver();
         if(this.setRingtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
         }
      }

      if(this.playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistManagerReceiver = new Radio162167.PlaylistManagerReceiver();
         if(this.playlistManagerReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
         }
      }

      // If the service is not connected yet this does nothing, and onServiceConnected calls it
      // again.
      this.refreshPlaybackUi();
   }

   /**
    * Undoes onStart in the reverse order of its needs: the progress loop stops, the list is saved,
    * the cache sync is cancelled, both services are unbound and the receivers are unregistered.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.timeCurrentView != null) {
         this.timeCurrentView.removeCallbacks(this.progressRunnable);
      }
      // An expandable playlist is saved unless the manager is already saving or expanding.
      if(this.playlistExpandable && !Radio162167_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      // Unbinding also when only a bind was requested matches the bindService call made in onStart
      // or playTrack.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.setRingtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
         this.setRingtoneReceiver = null;
      }

      if(this.playlistManagerReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
         this.playlistManagerReceiver = null;
      }

      // Cached views are dropped, so their next use looks them up again.
      this.trackTitleView = null;
      this.seekBar = null;
      this.hideRefreshItem();
   }

   /**
    * A background of -1 leaves the controls bar unchanged. The text color goes to applyColorTheme,
    * where -1 again means the theme's color.
    */
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
      if(backgroundColor != -1) {
         this.controlsColor = backgroundColor;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.controlsColor);
         }
      }

      this.applyColorTheme(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
    * dialog's scroll. 5400 has nothing left to do here.
    */
   static void showStreamInfo(Radio162167 radio, AudioItem item, ShoutcastInfo info) {
      radio.showTrackInfo(item, info);
   }

   static void clearTrackInfoLookup(Radio162167 radio) {
      radio.currentTask = null;
      radio.currentItem = null;
   }

   static void resetTrackInfoScroll(Radio162167 radio) {
      radio.trackInfoScrollY = 0;
   }

   static void access$5400(Radio162167 radio) {
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Receives the playlist manager's results and makes the loaded or expanded list the screen's
    * list, kept in step with the service and the adapter.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = true;
         if("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The service is updated only when it exists and either has no playlist or has the
            // same list; a service busy with another list keeps it.
            if(Radio162167.this.audioService == null || Radio162167.this.audioService.getPlaylist() != null && !Radio162167.this.audioService.getPlaylist().isSamePlaylist(Radio162167.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // The shuffle mode is resolved before the field is replaced, so the previous list's
            // mode carries over. Repeat always restarts at OFF.
            Playlist.ShuffleMode mode = Radio162167.this.resolvePlaylistMode();
            Playlist loaded = Radio162167_PlaylistManager.getCurrentPlaylist();
            if(loaded != null) {
               Radio162167.this.playlist = loaded;
               Radio162167.this.playlist.repeatMode = repeatMode;
               Radio162167.this.playlist.shuffleMode = mode;
               // syncPlaylist carries the service's index and state into the loaded list and hands
               // it over, and setupAdapter then shows it and may auto-play. The list is saved
               // straight afterwards, so the JSON file holds the merged state.
               Radio162167.this.syncPlaylist(Radio162167.this.playlist);
               Radio162167.this.setupAdapter();
               Radio162167.this.savePlaylist();
               if(updateService) {
                  Radio162167.this.audioService.setPlaylist(Radio162167.this.playlist);
                  Radio162167.this.audioService.playerType = 3;
               }

               Radio162167.this.refreshPlaybackUi();
               // A service already paused on this list makes the time blink, as the Paused
               // broadcast does.
               if(Radio162167.this.audioService != null && Radio162167.this.isPlayingCurrentPlaylist() && Radio162167.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Radio162167.this.startBlinking();
               }
            }
         } else if("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved list could be loaded, so the list is built from resources instead.
            Radio162167.this.expandPlaylist();
         } else if("com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Radio162167.this.audioService == null || Radio162167.this.audioService.getPlaylist() != null && !Radio162167.this.audioService.getPlaylist().isSamePlaylist(Radio162167.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode mode = Radio162167.this.resolvePlaylistMode();
            // Handled like a load but not saved here, because the expansion was requested with
            // SAVE_AFTER_EXPANDING; the refresh action collapses afterwards in every case.
            Playlist expanded = Radio162167_PlaylistManager.getCurrentPlaylist();
            if(expanded != null) {
               Radio162167.this.playlist = expanded;
               Radio162167.this.playlist.repeatMode = repeatMode;
               Radio162167.this.playlist.shuffleMode = mode;
               Radio162167.this.syncPlaylist(Radio162167.this.playlist);
               Radio162167.this.setupAdapter();
               if(updateService) {
                  Radio162167.this.audioService.setPlaylist(Radio162167.this.playlist);
                  Radio162167.this.audioService.playerType = 3;
               }
            }

            Radio162167.this.hideRefreshItem();
         } else if(!"com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev335074.app379109.Radio162167.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
            if(statusName != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch(status) {
               case ERROR_EXPANDING:
                  Radio162167.this.hideRefreshItem();
                  break;
               default:
                  break;
               }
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
    * Mirrors the service's broadcasts into the controls, but only for this screen's list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // Broadcasts about another list's playback are dropped before any action is examined.
         if(!Radio162167.this.isPlayingCurrentPlaylist()) {
            return;
         }

         if("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action)) {
            String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
            intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
            switch(AudioService.PlaybackState.valueOf(stateName)) {
            // Preparing shows the service's title and the pause button, stops blinking, and resets
            // progress to 0:00.
            case Preparing:
               if(Radio162167.this.audioService != null) {
                  Radio162167.this.setStatusText(Radio162167.this.audioService.getNowPlayingText());
               }

               Radio162167.this.updatePlayPauseButtons(true);
               Radio162167.this.stopBlinking();
               if(Radio162167.this.seekBar != null) {
                  Radio162167.this.seekBar.setProgress(0);
               }

               Radio162167.this.setTimeText("0:00");
               break;
            // Stopped resets progress, shows play, stops blinking, and blanks the title unless it
            // already shows no_track.
            case Stopped:
               Radio162167.this.resetProgress();
               Radio162167.this.updatePlayPauseButtons(false);
               Radio162167.this.stopBlinking();
               if(Radio162167.this.statusText != null && !Radio162167.this.statusText.equals(Radio162167.this.getString(R.string.no_track))) {
                  Radio162167.this.setStatusText("");
               }
               break;
            // Playing calls refreshPlaybackUi, which restarts the one-second progress loop.
            case Playing:
               Radio162167.this.refreshPlaybackUi();
               Radio162167.this.updatePlayPauseButtons(true);
               Radio162167.this.stopBlinking();
               break;
            // Paused shows play and starts blinking the time.
            case Paused:
               Radio162167.this.updatePlayPauseButtons(false);
               Radio162167.this.startBlinking();
               break;
            default:
               break;
            }

            // Every state change redraws the rows so each one can show the new playback state.
            RecyclerView.Adapter adapter = Radio162167.this.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action)) {
            // A missing position extra counts as 0.
            if(Radio162167.this.seekBar != null) {
               int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
               Radio162167.this.seekBar.setProgress(position);
               Radio162167.this.setTimeText(TimeFormat.format(position));
            } else {
               int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
               Radio162167.this.setTimeText(TimeFormat.format(position));
            }
         } else if("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlaying = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
            // Empty text turns into the no_track string; non-empty text is blanked while the
            // service is stopped, unless the title already shows no_track.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(Radio162167.this.audioService != null && Radio162167.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio162167.this.statusText != null && !Radio162167.this.statusText.equals(Radio162167.this.getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = Radio162167.this.getString(R.string.no_track);
            }

            Radio162167.this.setStatusText(nowPlaying);
         } else if(!"com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action)) {
            // An error message replaces the title; a missing message leaves it unchanged.
            String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               Radio162167.this.setStatusText(errorMessage);
            }
         }

      }
   }

   /**
    * Reconciles the cache entries of every row with the files on disk and with what the player is
    * doing. The activity field must be set before execute, and the loops stop early once the task
    * is cancelled.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio162167 activity;

      public CacheSyncTask() {}

      @Override
      protected final Object doInBackground(Object[] params) {
         final Playlist list = this.activity.playlist;
         final AudioService playerService = this.activity.audioService;
         boolean changed = false;
         // Without a playlist or a bound cache nothing is checked and the result is false.
         if(list != null && this.activity.audioCacheService != null) {
            boolean offlineEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if(playerService != null) {
               boolean isCurrentPlaylist = list.isSamePlaylist(playerService.getPlaylist());
               // For a list the player is not playing, AudioItem.empty() is compared against each
               // row instead of the player's current item.
               AudioItem nowPlaying = isCurrentPlaylist ? playerService.getCurrentItem() : AudioItem.empty();
               int count = list.size();
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = list.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isNowPlaying = item.isSameAs(nowPlaying);
                     // Only rows with a cache entry are reconciled. A downloaded flag without an
                     // enabled cache and an existing file is cleared. A DOWNLOADED state without
                     // the flag becomes the flag when the file exists, and is reset to NONE
                     // otherwise.
                     if(this.activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(!(offlineEnabled && this.activity.isFileCached(cacheItem.fileName))) {
                              this.activity.audioCacheService.setDownloaded(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if(offlineEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With auto download on, a QUEUED row that is downloadable and not live is
                        // downloaded now.
                        if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              this.activity.audioCacheService.download(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isNowPlaying)) {
                           this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The now-playing row is marked STREAMING or PLAYING while playing, PAUSED
                     // while paused, and left as it is otherwise. This runs even for rows without
                     // a cache entry.
                     if(isCurrentPlaylist && isNowPlaying) {
                        CacheItem.CacheState newState;
                        if(playerService.isPlaying()) {
                           if(playerService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           if(!playerService.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.activity.audioCacheService.setStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the player only the download flags are reconciled. A row that is already
               // consistent is skipped through continue, so changed stays untouched for it.
               int count = list.size();
               for(int index = 0; index < count && !this.isCancelled(); ++index) {
                  AudioItem item = list.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                        if(cacheItem.downloaded) {
                           if(offlineEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                              continue;
                           }
                           this.activity.audioCacheService.setDownloaded(uri, false);
                        } else {
                           if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if(offlineEnabled && this.activity.isFileCached(cacheItem.fileName)) {
                              this.activity.audioCacheService.setDownloaded(uri, true);
                           } else {
                              this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if(list != null) {
            AudioCacheService cacheService = this.activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Runs on the UI thread. The rows are redrawn only when a state changed and the task was not
       * cancelled.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
