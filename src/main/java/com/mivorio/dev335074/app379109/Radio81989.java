/*
 * Shows one radio screen's track list and drives playback through a bound AudioService, with a
 * bound AudioCacheService for downloads. On create, the playlist is either built at once from
 * resource arrays or requested from Radio81989_PlaylistManager, which loads or expands it in a
 * service and hands it back through a static holder plus a local broadcast. onStart binds both
 * services and registers three local receivers, and onStop undoes all of it. Audio broadcasts and
 * a one-second position poll keep the title, time, seek bar and play/pause buttons current. When
 * the cache connects, CacheSyncTask reconciles every row's cache state in the background. Row
 * context menus lead to track info dialogs, sharing, cache actions and a permission chain for
 * setting ringtones.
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

public class Radio81989 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener
  , PlaylistAdapter.AdapterContextListener
{
  //region private fields
  private static final String PLAYLIST_FILENAME = "Radio81989_playlist.json";
  private final static String STATE_STATUS_TEXT = "StatusText";
  /**
   * Twenty-four hours in milliseconds (24 * 60 * 60 * 1000), passed as the maximum age when a
   * stored playlist is loaded.
   */
  private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private final static int REQ_SHOW_SETTINGS = 50;
  /**
   * Permission request codes, also kept in pendingRequestCode and switched on in
   * requestStoragePermission and onRequestPermissionsResult to pick the ringtone type.
   */
  private static final int PERM_RINGTONE = 1;
  private static final int PERM_NOTIFICATION = 2;
  private static final int PERM_ALARM = 3;
  /**
   * Ids passed to showDialog, then routed through onCreateDialog and onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Context menu group ids: onCreateTrackMenu adds items with one of these as the group and the
   * list position as the item id, and onContextItemSelected switches on the group.
   */
  private static final int AUDIO_CONTEXT_MENU_TYPE_RINGTONE = 1;
  private static final int AUDIO_CONTEXT_MENU_TYPE_NOTIFICATION = 2;
  private static final int AUDIO_CONTEXT_MENU_TYPE_ALARM = 3;
  private static final int AUDIO_CONTEXT_MENU_TYPE_SHARE = 4;
  private static final int AUDIO_CONTEXT_MENU_TYPE_INFO = 6;
  private static final int AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
  private static final int AUDIO_CONTEXT_MENU_TYPE_ADD_TO_CACHE = 12;
  private static final int AUDIO_CONTEXT_MENU_TYPE_REMOVE_FROM_CACHE = 13;
  private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY_TRACK = 14;
  private static final int AUDIO_CONTEXT_MENU_TYPE_RESUME_TRACK = 15;
  private static final int AUDIO_CONTEXT_MENU_TYPE_PLAY_PAUSE = 16;
  private static final int AUDIO_CONTEXT_MENU_TYPE_STOP_STATE = 17;
  private static final int AUDIO_CONTEXT_MENU_TYPE_CLEAR_PLAY_STATE = 18;
  private static final int AUDIO_CONTEXT_MENU_TYPE_DELETE_DOWNLOADED_TRACK = 19;
  private static boolean enabled = true;
  /**
   * Shared across instances and used only by isParentReachable.
   */
  private static MivorioActivity.ActivityHelper reachabilityChecker = new MivorioActivity.ActivityHelper();
  /**
   * True only on a fresh launch that did not come from the media notification; cleared once a
   * playlist and the service were both present to decide on starting track 0.
   */
  private boolean autoPlayPending;
  /**
   * Mirrors the title text shown, so it can be saved in the instance state and compared against
   * the no_track string.
   */
  private String statusText;
  private TextView titleView;
  private TextView timeView;
  private SeekBar seekBar;
  private Playlist playlist;
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager broadcastManager;
  /**
   * -1 means not yet resolved; onCreate resolves it once.
   */
  int accentColor = -1;
  private int swatchColor;
  /**
   * -1 means nothing pending in each of these. pendingRingtoneType is given the list position of
   * the chosen row, pendingTrackIndex the AutoPlayTrack extra of the launching intent.
   */
  private int pendingRequestCode = -1,
    pendingRingtoneType = -1,
    pendingTrackIndex = -1,
    displayRotation = -1;
  /**
   * Starting tint, replaced by applyToolbarTheme once a theme color is found.
   */
  private int textColor = 0xDFFFFFFF, toolbarColor = 0xDFFFFFFF;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * serviceBinding is true between bindService and onServiceConnected, so onStart does not bind
   * twice; startProgressWhenReady records a refresh spinner requested before the menu item
   * existed.
   */
  private boolean configChanging, serviceBinding = false, serviceBound = false, cacheBound,
      ringtoneAllowed = false,
      notificationAllowed = false,
      alarmAllowed = false,
      shareAllowed = true,
      shareVisible = true,
      needRefresh,
      playlistExpandable,
      startProgressWhenReady;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;

  /**
   * Inflated once in onCreateDialog and filled in onPrepareDialog each time the track info dialog
   * is shown.
   */
  private View trackInfoView;
  /**
   * Contents of the track info dialog; they are saved and restored with the instance state so the
   * dialog survives recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info lookup is pending; non-null only while the progress dialog is waiting, and
   * saved so a lookup can be resumed.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled on destroy or when the progress dialog is cancelled.
   */
  TrackInfoTask infoTask;
  private CacheSyncTask cacheTask;

  // for the controls
  private ImageButton playButton, pauseButton, stopButton;

  /**
   * Created while the activity is constructed, so posted runnables run on that thread's looper.
   */
  private final Handler handler = new Handler();
  private AsyncLoadTask loaderTask;
  boolean showingTrackInfo;
  /**
   * Volatile because it may be touched off the main thread; it is restored from and saved to the
   * instance state and compared with a stream URI in hasNewBadHtml.
   */
  volatile String lastBadHtml;
  //endregion

  //region inner classes
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Registered with the LocalBroadcastManager in onStart and removed in onStop, so it only
     * updates views while the screen is started.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about a playlist other than this one are ignored, so another screen's playback
      // never changes these controls.
      if(!isPlayingThisPlaylist()) return; // don't worry about stuff going on with some other audio/playlist
      if("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.STATE");
        intent.getIntExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 0);
        // Enum.valueOf throws on a null or unknown name, so the service must send one of the
        // PlaybackState names.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch(state)
        {
          // Preparing already shows the pause button; the blinker is stopped and the time forced
          // visible because pausing may have left it invisible.
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());
            updatePlayControls(true);
            if(blinker != null && timeView != null)
            {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if(seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
          case Stopped:
            // seekBar is cleared in onStop, so it is looked up again here.
            if(seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if(seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            updatePlayControls(false);
            if(blinker != null && timeView != null)
            {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            // After a stop the title goes blank, unless it already says there is no track.
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle(""); // we want nothing to show, as if the app just started up
            }
            break;
          case Playing:
            // updateNowPlaying also starts the one-second position poll.
            updateNowPlaying();
            updatePlayControls(true);
            if(blinker != null && timeView != null)
            {
              blinker.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayControls(false);
            // While paused the blinker toggles the time view's visibility.
            if(blinker != null) blinker.start();
            break;
        }
        // Rows draw their own play state, so every state change redraws the whole list.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) adapter.notifyDataSetChanged();
      }
      else if("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED".equals(action))
      {
        // Without a seek bar only the time text follows the position.
        if(seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormat.format(position));
        }
        else
        {
          int position = intent.getIntExtra("com.mivorio.dev335074.app379109.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(position));
        }
      }
      else if("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.NOW_PLAYING_TEXT");
        // An empty or missing text means no track is loaded.
        if(text == null || text.length() == 0)
        {
          // no track is loaded
          text = getString(R.string.no_track);
        }
        else
        {
          if(audioService != null)
          {
            AudioService.PlaybackState state = audioService.getState();
            // Example: service Stopped and title showing a previous track name gives "", so old
            // text never reappears after a stop.
            if(state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
              text = ""; // don't show the old text while stopped
          }
        }
        setTrackTitle(text);
      }
      else if("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if("com.mivorio.dev335074.app379109.broadcast.ERROR".equals(action))
      {
        // A service error replaces the track title; a missing message leaves the title as it was.
        String errorMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE");
        if(errorMessage != null) setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET".equals(action))
      {
      }
      else if("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR".equals(action))
      {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Handles the results of the playlist manager's LOAD, EXPAND and SAVE requests started by
   * loadPlaylist, refreshPlaylist and savePlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the playlist field is replaced, since afterwards the comparison would be
        // against the new list; a service with no playlist counts as playing the old one.
        boolean wasPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        // Repeat is always reset to OFF, while shuffle carries over from the current list or the
        // service.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager passes the list through a static holder, not through the broadcast intent.
        Playlist localPlaylist = Radio81989_PlaylistManager.getCurrentPlaylist();
        if(localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Merged before binding so the service's current track is already selected when the rows
          // draw; mergePlaylists also hands the new list to the service.
          mergePlaylists(playlist);
          bindAdapter();
          // The loaded list is handed back to the manager to be written to PLAYLIST_FILENAME.
          savePlaylist();
          if(wasPlayingOldPlaylist)
          {
            audioService.setPlaylist(playlist);
            // The player type value 3 is the one this activity sets everywhere it hands a list to
            // the service.
            audioService.playerType = 3;
          }

          updateNowPlaying();
          // Blinking restarts here when the service is paused on this list, since nothing else
          // would restart it after the swap.
          if(audioService != null && isPlayingThisPlaylist())
            if(audioService.getState() == AudioService.PlaybackState.Paused)
              if(blinker != null) blinker.start();
        }
      }
      else if("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No usable stored list, so the list is rebuilt by expanding from resources.
        refreshPlaylist();
      }
      else if("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as PLAYLIST_LOADED except that the list is not saved from here, because
        // refreshPlaylist already asks the manager to save after expanding.
        boolean wasPlayingOldPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist localPlaylist = Radio81989_PlaylistManager.getCurrentPlaylist();
        if(localPlaylist != null)
        {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          mergePlaylists(playlist);
          bindAdapter();
          if(wasPlayingOldPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops even when no list came back.
        stopRefreshProgress();
      }
      else if("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusMessage = intent.getStringExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.STATUS");
        if(statusMessage != null)
        {
          // The status extra must be a PlaylistStatus name, or valueOf throws.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
          switch(playlistStatus)
          {
            // Only a failed expansion ends the refresh spinner; other errors change nothing.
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
   * Runs off the main thread, reading the activity's playlist and bound services, and walks every
   * track to bring its cache record in line with the files on storage and the audio service's
   * state. doInBackground returns whether any record changed, and onPostExecute redraws the list
   * only then.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute.
     */
    Radio81989 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a playlist or a bound cache nothing is checked and false is returned.
      if(currentPlaylist != null && activity.audioCacheService != null)
      {
        // With the cache disabled, no file counts as present, so every downloaded flag found is
        // cleared.
        boolean storageReadable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        AudioService service = activity.audioService;
        if(service != null)
        {
          boolean isSamePlaylist = currentPlaylist.isSamePlaylist(service.getPlaylist());
          // When the service plays another list, an empty item is used so that no track matches as
          // current.
          AudioItem currentItem = isSamePlaylist ? service.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          // The loop stops early once onStop cancels the task.
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if(track != null)
            {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if(activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.downloaded)
                {
                  // Example: downloaded is true but the file was deleted, so the flag is cleared
                  // and changed becomes true.
                  if(!(storageReadable && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag gets the flag if the file exists,
                  // otherwise the record falls back to NONE.
                  if(storageReadable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued tracks are fetched only with auto-download on, and never for live
                // streams.
                if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if(track.isDownloadable() && !track.type.isLiveStream())
                    activity.audioCacheService.download(track.uri);
                }
                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack))
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's state follows the service: streaming gives STREAMING, other
              // playback PLAYING, paused PAUSED, and any other state leaves the record untouched
              // through continue.
              if(isSamePlaylist && isCurrentTrack)
              {
                CacheItem.CacheState newState;
                if(service.isPlaying())
                {
                  if(service.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if(!service.isPaused())
                    continue;
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no service bound only the downloaded flag and file presence are reconciled, with
          // the same rules as above.
          int count = currentPlaylist.size();
          for(int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem track = currentPlaylist.getItem(i);
            if(track != null)
            {
              String uri = track.uri;
              if(activity.audioCacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.downloaded)
                {
                  if(storageReadable && activity.cachedFileExists(cacheItem.fileName))
                    continue;
                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if(storageReadable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean comes from doInBackground and is never null there.
      Boolean changed = (Boolean)result;
      // A cancelled or unchanged run skips the redraw.
      if(!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  //endregion

  //region private methods
  private String describeTrack(AudioItem track)
  {
    // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote
    // item adds a space and its URI; a track without a title falls back to its URI or "". The
    // result is always wrapped in the listening_to string.
    String description = "";
    if(track != null)
    {
      String title = track.title;
      if(title != null && title.length() > 0)
      {
        String artist = track.artist, album = track.album, year = track.year;
        boolean hasArtist = artist != null && artist.length() > 0,
          hasAlbum = album != null && album.length() > 0,
          hasYear = year != null && year.length() > 0;
        if(hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          if(hasArtist)
          {
            title += artist;
            if(hasAlbum) title += ", " + album;
            if(hasYear) title += ", " + year;
          }
          else
          {
            if(hasAlbum)
            {
              title += album;
              if(hasYear) title += ", " + year;
            }
            else
              if(hasYear) title += year;
          }
          title += ")";
        }
        description = title;
        if(track.isRemote())
        {
          if(description.length() > 0) description += " ";
          description += track.uri;
        }
      }
      else
      {
        String uri = track.uri;
        description = uri != null && uri.length() > 0 ? track.uri : "";
      }
    }
    return getString(R.string.listening_to, description);
  }

  private String ringtoneTypeLabel(int type)
  {
    // Only the three RingtoneManager types are accepted; any other value throws
    // IllegalArgumentException.
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }

  /**
   * Each check shows a toast and returns on failure, in order: external storage mounted, a
   * playlist present, a valid position holding an item, not a live stream, and telephony for the
   * ringtone type. Only then is SetRingtoneService started with the item, the playlist folder and
   * the type.
   */
  private void setRingtone(int position, int ringtoneType)
  {
    if(!isStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if(playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if(playlist.isValidIndex(position))
      item = playlist.getItem(position);
    if(item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if(item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Notification and alarm sounds are still allowed on a device without telephony.
    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  /**
   * Color.WHITE is -1 as an int, so onCreate's call with -1 takes the first branch, which uses the
   * toolbar theme's primary color when the theme attribute exists and otherwise leaves textColor
   * as it was. The play, pause and stop icons are tinted and the title and time recolored with the
   * result.
   */
  private void applyToolbarTheme(int toolbarTextColor)
  {
    if(toolbarTextColor == Color.WHITE)
    {
      int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeAttr != 0)
      {
        Context toolbarStyleResId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
        toolbarTextColor = ThemeUtils.getPrimaryColor(toolbarStyleResId);
        textColor = toolbarTextColor;
      }
    }
    else
      textColor = toolbarTextColor;

    // toolbarColor starts as the text color and becomes the theme's secondary color when a toolbar
    // theme is defined.
    toolbarColor = textColor;
    int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(toolbarThemeAttr != 0)
    {
      Context toolbarStyleResId = ThemeUtils.getThemedContext(this, toolbarThemeAttr);
      toolbarColor = ThemeUtils.getSecondaryColor(toolbarStyleResId, textColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if(imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if(imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView currentTitleView = (TextView)findViewById(R.id.track_title);
    if(currentTitleView != null) currentTitleView.setTextColor(textColor);
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null) currentTimeView.setTextColor(textColor);
    imageView = (ImageView)findViewById(R.id.stop);
    if(imageView != null) imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Callable from the lookup callbacks; the lookup state is cleared at once and the dialog work is
   * posted to the handler. The title gets a blank line and the stream's song title when one
   * exists; stream status, listener counts and bitrate fill the ShoutcastInfo section; artist,
   * album and year are emptied so their sections hide; the scroll resets to the top.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    infoTask = null;
    trackInfoItem = null;
    if(handler != null)
      handler.post(new Runnable()
                   {
                     @Override
                     public void run()
                     {
                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                       String shoutcastInfo = "";
                       // ShoutcastInfo.empty() is compared by identity, so only that exact
                       // instance counts as no info.
                       if(info != null && info != ShoutcastInfo.empty())
                       {
                         String separator = System.getProperty("line.separator");
                         if(info.getSongTitle().length() > 0)
                           trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                         else
                           trackInfoTitle = item.title;
                         // A status of 0 reads as offline and anything else as online.
                         shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                           + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                           + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                           + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                           + getString(R.string.metadata_bitrate, info.bitrate);
                       }
                       else
                         trackInfoTitle = item.title;
                       trackInfoShoutcast = shoutcastInfo;
                       trackInfoArtist = "";
                       trackInfoAlbum = "";
                       trackInfoYear = "";
                       trackInfoDescription = item.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(DIALOG_TRACK_INFO);
                       hasNewBadHtml(item.uri);
                     }
                   });
  }

  /**
   * True when the URI is non-null and differs from lastBadHtml; onPrepareDialog fetches stream
   * info only in that case.
   */
  private boolean hasNewBadHtml(String html)
  {
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean cachedFileExists(String fileName)
  {
    // False without a bound cache or with a null or empty name; otherwise the cache service maps
    // the name to a path checked on storage.
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener resultHandler, DialogInterface.OnCancelListener cancelHandler)
  {
    // Both buttons go to the same handler, which tells them apart by the which argument; back or
    // an outside touch goes to cancelHandler.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, resultHandler)
      .setNegativeButton(android.R.string.cancel, resultHandler)
      .setOnCancelListener(cancelHandler)
      .create()
      .show();
  }

  private void setTimeText(String text)
  {
    // The view is looked up lazily and cached.
    if(timeView == null)
      timeView = (TextView)findViewById(R.id.time_current);
    if(timeView != null) timeView.setText(text);
  }

  private boolean isPlayingThisPlaylist()
  {
    // Playlists are compared with isSamePlaylist, not by reference.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Does nothing unless the service is bound and on this playlist. The title is re-read from the
   * service only when titleView is null, which onStop and playTrack arrange; a position of -1
   * shows "0:00".
   */
  private void updateNowPlaying()
  {
    if(audioService != null && isPlayingThisPlaylist())
    {
      if(audioService.hasTrack())
      {
        if(titleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        String text = position != -1 ? TimeFormat.format(position) : "0:00";
        setTimeText(text);
        if(audioService.isPlaying() && timeView != null)
        {
          // Start updating the time display
          timeView.removeCallbacks(positionUpdater);
          // Any scheduled update is removed first so only one one-second chain runs at a time.
          timeView.postDelayed(positionUpdater, 1000);
        }
      }
      else
        setTimeText("0:00");

      updatePlayControls(audioService.isPlaying());
    }
  }

  /**
   * Both the activity's list and the service's list get the mode, and it is stored under
   * PLAYLIST_MODE; commit writes synchronously.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, String toast)
  {
    if(playlist != null)
      playlist.shuffleMode = mode;
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if(servicePlaylist != null)
      servicePlaylist.shuffleMode = mode;
    SharedPreferences appPrefs = getAppPrefs();
    if(appPrefs != null)
    {
      SharedPreferences.Editor editor = appPrefs.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if(toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * The service gets the mode through setRepeatMode, the local list directly, and it is stored
   * under REPEAT_MODE.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, String toast)
  {
    if(audioService != null)
      audioService.setRepeatMode(mode);
    if(playlist != null)
      playlist.repeatMode = mode;
    SharedPreferences appPrefs = getAppPrefs();
    if(appPrefs != null)
    {
      SharedPreferences.Editor editor = appPrefs.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if(toast != null && toast.length() > 0)
      showToast(toast);
  }

  /**
   * One toast is reused, so a quick second change replaces the text instead of queueing another
   * toast.
   */
  private Toast toast = null;

  private void showToast(String message)
  {
    if(message != null && message.length() > 0)
    {
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Reschedules itself every 1000 ms while the service is playing and ends the chain once it is
   * not; it posts on the seek bar when there is one, otherwise on the time view.
   */
  private Runnable positionUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if(audioService != null)
      {
        int position;
        // time
        if(seekBar != null)
        {
          position = audioService.getPosition();
          if(position != -1)
          {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if(audioService.isPlaying())
            seekBar.postDelayed(positionUpdater, 1000);
        }
        else
        {
          position = audioService.getPosition();
          if(position != -1)
            setTimeText(TimeFormat.format(position));
          else
            setTimeText("0:00");
          if(audioService.isPlaying())
            timeView.postDelayed(positionUpdater, 1000);
        }
      }
    }
  };

  /**
   * Each run flips the time view between visible and invisible; the AudioServiceReceiver starts it
   * on pause and stops it on other states.
   */
  private BlinkController blinker = new BlinkController(new Runnable() // blink the time display while paused
                                              {
                                                @Override
                                                public void run()
                                                {
                                                  if(timeView != null)
                                                  {
                                                    timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                                                    blinkOn = !blinkOn;
                                                  }
                                                }
                                              });
  private boolean blinkOn = false;

  private void updatePlayControls(boolean isPlaying)
  {
    // The pause button shows only while playing this playlist; otherwise the play button shows.
    boolean showPauseButton = isPlaying && isPlayingThisPlaylist();

    if(playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null)
      playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

    if(pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null)
      pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
  }

  private void setTrackTitle(String title)
  {
    // statusText is kept in step so it can be saved with the instance state.
    this.statusText = title;
    if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
    if(titleView != null)
      titleView.setText(title);
  }

  private static String getAnalyticsEvent()
  {
    // Gives "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Expanding the refresh action view shows the progress; before onCreateOptionsMenu has found the
   * item, the request is remembered in startProgressWhenReady.
   */
  private void startRefreshProgress()
  {
    if(refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
      startProgressWhenReady = true;
  }

  private void stopRefreshProgress()
  {
    if(refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    // The pending flag is cleared even when there is no menu item yet.
    startProgressWhenReady = false;
  }

  /**
   * A fresh list with the screen's key, current shuffle mode, repeat OFF and this class name as id
   * is handed to the manager through its static setter, then an EXPAND request names the resource
   * arrays for files, titles, descriptions and types. The reply arrives in
   * PlaylistManagerReceiver.
   */
  private void refreshPlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81989_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Radio81989/radio_playlist_7";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Playlist lmPlaylist = expander.build();
    Radio81989_PlaylistManager.setCurrentPlaylist(lmPlaylist);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81989_track_files);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81989_track_titles);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81989_track_descriptions);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81989_track_types);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch does
    // not call savePlaylist.
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  private void loadPlaylist(long maxAgeMillis)
  {
    // read the existing playlist from file, if present
    Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.action.LOAD", null, this, Radio81989_PlaylistManager.class);
    // The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Creates the adapter the first time and otherwise only swaps its playlist, then restores the
   * saved scroll. A pending track or an auto-play starts only when the service is stopped, or
   * paused on another list. Example: launched with AutoPlayTrack 4 and the service stopped, track
   * 4 plays; if the service is playing, the index is dropped anyway.
   */
  private void bindAdapter()
  {
    if(recyclerView == null) return;
    if(recyclerView.getAdapter() == null)
    {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81989);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreScrollPosition();
    // Without a playlist or a service the pending requests stay set, so onServiceConnected can act
    // on them later.
    if(playlist != null && audioService != null)
    {
      if(pendingTrackIndex >= 0)
      {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !isSame))
          playTrack(pendingTrackIndex);
        pendingTrackIndex = -1;
      }
      else if(autoPlayPending)
      {
        boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || (audioService.isPaused() && !isSame))
          playTrack(0);
      }
      else
        return;

      autoPlayPending = false;
    }
  }

  /**
   * Takes the local list's mode first, then the service's, and falls back to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    if(shuffleMode == null)
    {
      if(playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if(audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  /**
   * The item is read from the adapter, so nothing plays before bindAdapter ran or without a bound
   * service. The service gets this list with auto-start off and a play intent carrying the index;
   * titleView is cleared so the next updateNowPlaying re-reads the title.
   */
  private void playTrack(int position)
  {
    if(playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
    if(item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
      startService(intent);
      titleView = null;
      // If the service is not bound yet, it is bound with the same intent and the title is
      // refreshed once it connects.
      if(!serviceBound)
      {
        serviceBinding = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else
        updateNowPlaying();
    }
  }

  /**
   * Hands targetPlaylist to the service while keeping the service's current track selected in it.
   * Callers set the playlist field to targetPlaylist first, so the equality check compares the
   * service's list with the new one. Example: the service sits on a track at index 3 of the old
   * copy, the new copy holds it at index 5, and the target's current index becomes 5.
   */
  private void mergePlaylists(Playlist targetPlaylist)
  {
    if(audioService != null && targetPlaylist != null)
    {
      Playlist prevPlaylist = audioService.getPlaylist();
      if(prevPlaylist != null)
      {
        Playlist.ensureInitialized();
        if(!prevPlaylist.isEqualTo((Object)playlist))
        {
          // A different playlist keeps its own selection, and the service is left on its old list.
          if(!prevPlaylist.isSamePlaylist(targetPlaylist))
            return;
          // keep the track the service is on selected in the new list
          int index = prevPlaylist.getCurrentIndex();
          // The old index is kept when it still points at the service's current item; otherwise
          // that item is searched in the new list, first as an item and then by URI.
          if(index == -1 || !AudioItem.areSame(prevPlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = targetPlaylist.indexOf(currentItem);
              if(index == -1)
                index = targetPlaylist.indexOf(currentItem.uri);
            }
            else
              index = -1;
          }
          if(targetPlaylist.isValidIndex(index))
            targetPlaylist.setCurrentIndex(index);
        }
        // The playback state is copied whenever the service already had a list.
        targetPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(targetPlaylist);
      audioService.playerType = 3;
    }
  }

  private void restoreScrollPosition()
  {
    // getPreferences uses a file private to this activity, apart from the named file in
    // getAppPrefs.
    final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null)
    {
      int index = prefs.getInt("listIndex", 0);
      if(layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  private void saveListState()
  {
    if(layoutManager != null)
    {
      // The first fully visible row is saved; -1, meaning none is fully visible, becomes 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      int listIndex = index != -1 ? index : 0;
      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if(playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getAppPrefs()
  {
    // Shuffle and repeat modes live in this named file, while scroll and track state go to
    // getPreferences.
    SharedPreferences appPrefs = getSharedPreferences("com.mivorio.dev335074.app379109.AudioActivity", MODE_PRIVATE);
    return appPrefs;
  }

  private void savePlaylist()
  {
    final Intent intent = new Intent("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.action.SAVE", null, this, Radio81989_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev335074.app379109.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The manager saves whatever list is in its static holder, so the holder is set before the
    // service starts.
    Radio81989_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private boolean canWriteSettings()
  {
    // Below API 23 the write-settings permission is granted at install, so no runtime check is
    // made.
    return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
  }
  //endregion

  //region overrides of MivorioActivity
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio81989_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Delegates to the static helper shared by all instances.
   */
  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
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

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then either asks the
   * manager for the playlist or builds it straight from resources.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio81989_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if(stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated controls keep the id from their own layout.
      stub.setInflatedId(ViewStub.NO_ID);
      View inflated = stub.inflate();
      if(inflated == null) stub.setVisibility(View.GONE);
    }

    if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if(playButton != null) playButton.setOnClickListener(this);
    if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if(pauseButton != null) pauseButton.setOnClickListener(this);
    if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if(stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if(accentColor == -1)
      accentColor = ColorResolver.resolve(this);

    // True when a track info lookup was pending when the state was saved.
    boolean restoredTrackInfo = false;
    if(savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      restoredTrackInfo = trackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      if(statusText != null) setTrackTitle(statusText);
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent incoming = getIntent();
    boolean fromMediaNotification = false;
    if(incoming != null)
    {
      // -1 when the launching intent asked for no track.
      pendingTrackIndex = incoming.getIntExtra("AutoPlayTrack", -1);
      fromMediaNotification = incoming.getBooleanExtra("fromNotification", false);
    }

    // Recreation and launches from the media notification never auto-play.
    autoPlayPending = savedInstanceState == null && !fromMediaNotification;
    // While the manager is already loading or expanding, no second request is made; its result
    // arrives through the receiver.
    if(!Radio81989_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio81989_track_types, R.array.Radio81989_track_files);

      if(playlistExpandable)
      {
        // try to read the playlist and refresh it before listing
        needRefresh = true;
        // 0 replaces the 24-hour limit when a track info dialog or lookup is being restored.
        long maxAgeMillis = restoredTrackInfo || showingTrackInfo ? 0 : PLAYLIST_MAX_AGE_MILLIS;
        loadPlaylist(maxAgeMillis);
      }
      else
      {
        // A list that cannot be expanded is built at once from the resource arrays and bound
        // without the manager.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio81989/radio_playlist_7";
        expander = expander.fromResources(this,
          R.array.Radio81989_track_files,
          R.array.Radio81989_track_titles,
          R.array.Radio81989_track_descriptions,
          R.array.Radio81989_track_types);

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        bindAdapter();
      }
    }
    else
    {
      // After recreation the restored flags are kept; on a fresh start they are recomputed.
      if(savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio81989_track_types, R.array.Radio81989_track_files);
        needRefresh = playlistExpandable;
      }
      if(Radio81989_PlaylistManager.isExpanding(this))
        startRefreshProgress();
    }

    // Volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      displayRotation = display.getRotation();

    // -1 is Color.WHITE, so the toolbar theme's color is used.
    applyToolbarTheme(-1);
  }

  @Override
  protected void setContentView()
  {
    // The layout holds the controls stub, recycler and ad container looked up in onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * For the extracted track-info callbacks: show the info, finish the lookup, and reset the
   * dialog's scroll. 5400 has nothing left to do here.
   */
  static void showStreamInfo(Radio81989 radio, AudioItem item, ShoutcastInfo info)
  {
    // showTrackInfo itself clears infoTask and trackInfoItem before posting the dialog.
    radio.showTrackInfo(item, info);
  }

  static void clearTrackInfoLookup(Radio81989 radio)
  {
    // With both cleared, onSaveInstanceState no longer records a pending lookup.
    radio.infoTask = null;
    radio.trackInfoItem = null;
  }

  static void resetTrackInfoScroll(Radio81989 radio)
  {
    radio.trackInfoScrollY = 0;
  }

  static void access$5400(Radio81989 radio)
  {
  }

  /**
   * A swatch of -1 leaves the controls' background alone; the toolbar color is applied in either
   * case.
   */
  @Override
  protected void onToolbarSwatchReady(int swatch, int toolbar)
  {
    if(swatch != -1)
    {
      swatchColor = swatch;
      LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
      if(mediaControls != null)
      {
        mediaControls.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarTheme(toolbar);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    // The scroll position and track state are saved on every pause.
    super.onPause();
    saveListState();
    configChanging = false;
  }

  @Override
  public void onDestroy()
  {
    // A running lookup is cancelled so it cannot show a dialog on a destroyed activity.
    if(infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * On return from the write-settings screen, a granted permission continues with the storage
   * permission for the saved code and position; a refusal drops them.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == REQ_SHOW_SETTINGS)
    {
      if(canWriteSettings())
      {
        if(pendingRequestCode != -1 && pendingRingtoneType != -1)
          requestStoragePermission(pendingRequestCode, pendingRingtoneType);
      }
      else
      {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Only expandable lists are checked again. The manager's stored status chooses between
   * re-expanding, when EXPANDED, and loading the saved file with the 24-hour limit, when SAVED;
   * any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if(playlistExpandable)
    {
      AdHelper.resume();
      PlaylistStatus playlistStatus = Radio81989_PlaylistManager.readStatus(this);
      if(playlistStatus == PlaylistStatus.EXPANDED)
        refreshPlaylist();
      else if(playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
    }
  }

  /**
   * Binds the audio service, starts and binds the cache service, registers the three receivers and
   * refreshes the display; each step is guarded so a repeated start does not bind or register
   * twice.
   */
  @Override
  public void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if(!serviceBound && !serviceBinding)
    {
      serviceBinding = true;
      // bindService hands this intent to the service's onBind, not to onStartCommand.
      final Intent intent = new Intent("com.mivorio.dev335074.app379109.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache is started, so that it outlives the screen while it downloads, and bound.
    if(!cacheBound)
    {
      final Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
      startService(cacheIntent);
      // cacheBound takes bindService's return value, so a failed bind is retried on the next
      // start.
      cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers are created and registered only when the previous onStop removed them.
    if(audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev335074.app379109.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev335074.app379109.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev335074.app379109.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev335074.app379109.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if(audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }
    if(ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev335074.app379109.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if(ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if(playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev335074.app379109.Radio81989.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if(playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // audioService is kept through onStop, so on a restart this refreshes from it before the new
    // connection arrives; on the first start it does nothing.
    updateNowPlaying();
  }

  /**
   * Stops the position poll, saves an expandable list unless the manager is busy with it, cancels
   * the cache task, unbinds both services and removes all receivers.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if(timeView != null)
    {
      timeView.removeCallbacks(positionUpdater);
    }

    if(playlistExpandable)
      if(!Radio81989_PlaylistManager.isSavingOrExpanding(this))
        savePlaylist();

    if(cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if(serviceBound || serviceBinding)
    {
      // A bind still in progress is also undone, so its connection never arrives after the stop.
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if(cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if(audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if(ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cleared views are looked up again later, and a null titleView makes updateNowPlaying re-read
    // the title.
    titleView = null;
    seekBar = null;

    stopRefreshProgress();
  }

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    // Takes the service from the binder, refreshes the display and restarts blinking when paused
    // on this list. An empty service gets this list with auto-start off; a service already on the
    // same list has its instance adopted, so both share one list object.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceRef.get();
      serviceBound = true;
      updateNowPlaying();

      if(audioService != null && isPlayingThisPlaylist())
        if(audioService.getState() == AudioService.PlaybackState.Paused)
          if(blinker != null) blinker.start();

      if(playlist != null && audioService != null)
      {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if(playlist.isSamePlaylist(servicePlaylist))
        {
          // adopt the service's copy of the same playlist
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if(adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // As in bindAdapter, a pending track or auto-play plays only when the service is stopped,
        // or paused on a different playlist.
        boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // The pending index is dropped whether or not it could play.
        if(pendingTrackIndex >= 0)
        {
          if(canStart)
            playTrack(pendingTrackIndex);
          pendingTrackIndex = -1;
          autoPlayPending = false;
        }
        else if(autoPlayPending)
        {
          if(canStart)
            playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    // Only the flag is reset; the audioService reference stays until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    // The shared cache file is selected before this screen's own cache file is merged in, and only
    // then does the sync task run against the loaded records.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio81989_cache.dat");
      // With the cache at hand, the rows' cache states are brought up to date.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Radio81989.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      cacheBound = false;
      loaderTask = null;
    }
  };

  @Override
  public boolean onContextItemSelected(MenuItem aItem)
  {
    // The item id carries the list position and the group id the action; -1 goes to the base
    // class.
    int position = aItem.getItemId();
    if(position == -1) return super.onContextItemSelected(aItem);
    int itemType = aItem.getGroupId();
    switch(itemType)
    {
      case AUDIO_CONTEXT_MENU_TYPE_RINGTONE:
        // Without write-settings access the user is sent to the system screen first, and
        // onActivityResult resumes with the storage permission.
        if(ringtoneAllowed)
        {
          if(canWriteSettings())
            requestStoragePermission(PERM_RINGTONE, position);
          else
            requestSettingsPermission(PERM_RINGTONE, position);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_NOTIFICATION:
        if(notificationAllowed)
        {
          if(canWriteSettings())
            requestStoragePermission(PERM_NOTIFICATION, position);
          else
            requestSettingsPermission(PERM_NOTIFICATION, position);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_ALARM:
        if(alarmAllowed)
        {
          if(canWriteSettings())
            requestStoragePermission(PERM_ALARM, position);
          else
            requestSettingsPermission(PERM_ALARM, position);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_INFO:
        // The lookup itself starts in onPrepareDialog, which reads trackInfoItem when the progress
        // dialog shows.
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if(item != null)
          {
            trackInfoItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_SHARE:
        if(shareAllowed)
        {
          Intent shareIntent = null;
          if(playlist != null)
          {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
              String trackText = describeTrack(item);
              if(trackText.length() == 0)
                trackText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            }
            else
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

          if(shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
        // Builds a PendingIntent that plays this track from this list once the download finishes,
        // carrying the playlist id, the manager's action prefix, the title and a nested
        // PendingIntent that reloads the playlist file. Each PendingIntent takes a code from
        // IdGenerator.next(); with flags 0, an existing PendingIntent matching the same intent and
        // code would be reused with its old extras.
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if(item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.mivorio.dev335074.app379109.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            if(currentPlaylist != null)
              playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_ID", currentPlaylist.id);
            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_MANAGER_PREFIX", Radio81989_PlaylistManager.getActionPrefix());
            if(title != null && !title.isEmpty())
              playIntent.putExtra("com.mivorio.dev335074.app379109.extra.TITLE", title);
            Intent loadIntent = Radio81989_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if(pendingPlay != null)
            {
              // A bound cache takes the request directly; otherwise the cache service is started
              // with a DOWNLOAD intent carrying the same PendingIntent.
              if(audioCacheService != null)
                audioCacheService.startDownload(item.uri, false, true, pendingPlay);
              else
              {
                Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(intent);
              }
              getAnalyticsEvent();
              getActivityTitleForAnalytics();
              Analytics.trackEvent("Radio", "Play", "Radio81989");
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_REMOVE_FROM_CACHE:
        // Removing from the cache is done through cancelDownload on the track's URI.
        if(playlist != null && audioCacheService != null)
        {
          AudioItem item = playlist.getItem(position);
          if(item != null)
            audioCacheService.cancelDownload(item.uri);
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_ADD_TO_CACHE:
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if(item != null && item.isDownloadable() && !item.type.isLiveStream())
          {
            // Same as download-and-play but with auto-play off and no play intent.
            if(audioCacheService != null)
              audioCacheService.download(item.uri);
            else
            {
              Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev335074.app379109.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_DELETE_DOWNLOADED_TRACK:
        if(playlist != null)
        {
          AudioItem item = playlist.getItem(position);
          if(item != null)
          {
            if(audioCacheService != null)
              audioCacheService.deleteCachedFile(item.uri);
            else
            {
              Intent intent = new Intent("com.mivorio.dev335074.app379109.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev335074.app379109.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_PLAY_PAUSE:
        // Pause, stop and clear act on the service only when it is on this list and this row is
        // the current track.
        if(audioService != null && playlist != null)
        {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if(isSamePlaylist)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_STOP_STATE:
        if(audioService != null && playlist != null)
        {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if(isSamePlaylist)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_CLEAR_PLAY_STATE:
        if(audioService != null && playlist != null)
        {
          // The stored progress is reset to 0 for any row when the cache is bound; the current
          // track is also stopped first.
          boolean changed = false;
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if(isSamePlaylist)
          {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if(audioCacheService != null)
              audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          else if(audioCacheService != null)
          {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            changed = true;
          }
          if(changed)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case AUDIO_CONTEXT_MENU_TYPE_PLAY_TRACK:
      case AUDIO_CONTEXT_MENU_TYPE_RESUME_TRACK:
        // Play and resume both restart the track through playTrack.
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio81989");
        break;
      default:
        return super.onContextItemSelected(aItem);
    }
    // Handled group ids return true even when a guard above skipped the action.
    return true;
  }

  /**
   * showDialog keeps a created dialog until removeDialog, so this runs once per id and the content
   * is filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch(id)
    {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog =
          new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // Clearing showingTrackInfo keeps a later recreation from reopening the dialog.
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
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                               {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                   // Cancelling the progress dialog cancels the lookup and removes
                                   // the dialog, so the next request builds it anew.
                                   if(Radio81989.this.infoTask != null)
                                   {
                                     Radio81989.this.infoTask.cancel(true);
                                     Radio81989.this.infoTask = null;
                                     trackInfoItem = null;
                                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * Runs on every showDialog, so each display of the progress dialog starts a new lookup for
   * trackInfoItem, and each display of the info dialog refills it from the trackInfo fields.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch(id)
    {
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = trackInfoItem;
        if(item != null)
        {
          if(item.type.isLiveStream())
          {
            // Stream info is fetched only for a URI other than lastBadHtml; otherwise the dialog
            // shows at once with empty stream info.
            if(hasNewBadHtml(item.uri))
            {
              trackInfoItem = item;
              // A failed lookup records the stream as bad.
              StreamInfoTask.DownloadCallback callback = new Radio81989$15(this, item);
              StreamInfoTask streamTask = new StreamInfoTask(callback);
              this.infoTask = streamTask;
              //noinspection unchecked
              streamTask.execute(item.uri);
            }
            else
              showTrackInfo(item, ShoutcastInfo.empty());
          }
          else
          {
            trackInfoItem = item;
            TrackInfoCallback infoCallback = new Radio81989$16(this, item);
            // Assets are opened relative to the playlist folder. Example: folder "music" and URI
            // "a.mp3" open "music/a.mp3".
            if(item.isAsset())
            {
              AssetInfoTask loadTask = new AssetInfoTask(infoCallback);
              infoTask = loadTask;
              try
              {
                String uri = item.uri;
                String folderName = playlist != null ? playlist.folder : null;
                if(folderName != null && !"".equals(folderName))
                  uri = folderName + "/" + uri;
                AssetFileDescriptor afd = getAssets().openFd(uri);
                //noinspection unchecked
                loadTask.execute(afd);
              }
              catch(IOException exc)
              {
                // When the asset cannot be opened the lookup is cleared and a callback is posted
                // instead of running the task.
                exc.printStackTrace();
                infoTask = null;
                trackInfoItem = null;
                if(handler != null)
                  handler.post(new Radio81989$17(this, item));
              }
            }
            else
            {
              // Any other non-stream item is looked up from its URI by RemoteInfoTask.
              RemoteInfoTask loadTask = new RemoteInfoTask(infoCallback);
              infoTask = loadTask;
              //noinspection unchecked
              loadTask.execute(item.uri);
            }
          }
        }
        else if(handler != null)
          handler.post(new Radio81989$18(this));
        break;
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream info, description) shows its heading, divider
        // and text only when its text is non-empty and is hidden with GONE otherwise.
        if(showingTrackInfo && trackInfoView != null)
        {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if(titleText != null)
          {
            // An empty or missing title shows the track_has_no_title string.
            String title = trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle
              : getString(R.string.track_has_no_title);
            titleText.setText(title);
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if(trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);
            if(text != null)
            {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);
            if(text != null)
            {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if(trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);
            if(text != null)
            {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);
            if(text != null)
            {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if(trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if(heading != null) heading.setVisibility(View.VISIBLE);
            if(line != null) line.setVisibility(View.VISIBLE);
            if(text != null)
            {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if(scrollView != null)
              {
                // Posted so the saved offset is applied after the text has been laid out.
                scrollView.post(new Runnable()
                                {
                                  @Override
                                  public void run()
                                  {
                                    scrollView.scrollTo(0, Radio81989.this.trackInfoScrollY);
                                  }
                                });
              }
            }
          }
          else
          {
            if(heading != null) heading.setVisibility(View.GONE);
            if(line != null) line.setVisibility(View.GONE);
            if(text != null) text.setVisibility(View.GONE);
          }
        }
        break;
    }
  }

  /**
   * The share item is pinned as an action or removed, depending on shareVisible. The refresh item
   * is kept only when needRefresh, and a spinner requested before the menu existed starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    MenuItem item;
    if(shareVisible)
    {
      item = menu.findItem(R.id.share);
      if(item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
    if(needRefresh)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if(startProgressWhenReady) startRefreshProgress();
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Shuffle items leave result false, so the base class also sees them; repeat items count as
   * handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem aItem)
  {
    boolean result = false;
    int itemId = aItem.getItemId();
    switch(itemId)
    {
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          result = true;
        }
        break;
      case R.id.refresh:
        // The scroll is saved first so bindAdapter can restore it once the refreshed list arrives.
        saveListState();
        refreshPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio81989");
        result = true;
        break;
      case R.id.stop:
        if(audioService != null)
        {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      case R.id.share:
        String trackText = "";
        // The service's now-playing text is preferred unless it is the no_track string, with a
        // remote item's URI appended; otherwise the current list item is described, and a fixed
        // text is the last fallback.
        if(audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            trackText = getString(R.string.listening_to, title);
          AudioItem item = audioService.getCurrentItem();
          if(item != null && item.isRemote())
          {
            if(trackText.length() > 0) trackText += " ";
            trackText += item.uri;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem item = playlist.getCurrentItem();
          trackText = describeTrack(item);
        }
        if(trackText.length() == 0)
          trackText = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
        startActivity(shareIntent);
        result = true;
        break;
      case R.id.goto_current_track:
        // This item only shows the no_current_track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
    }
    if(!result)
      result = super.onOptionsItemSelected(aItem);
    return result;
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // The item is saved only while its lookup is pending, so onCreate can resume it.
    if(trackInfoItem != null)
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the open dialog; otherwise the last stored value is
    // kept.
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Set when the activity is torn down for recreation; onPause clears it again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // pendingRingtoneType holds the list position here, and the request code picks the ringtone
    // type. Pending values are cleared after any result, granted or not.
    switch(requestCode)
    {
      case PERM_RINGTONE:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERM_NOTIFICATION:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERM_ALARM:
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }

  private boolean hasTelephony()
  {
    final TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
    boolean result = telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    return result;
  }

  private static boolean isStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED counts; a read-only mount gives false.
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Stores the code and position, then asks for confirmation; OK opens the system write-settings
   * screen for this app, whose result reaches onActivityResult, while cancel or back drops the
   * pending values.
   */
  private void requestSettingsPermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(final DialogInterface dialog, int which)
        {
          switch(which)
          {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev335074.app379109"));
              startActivityForResult(intent, REQ_SHOW_SETTINGS);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialogInterface)
        {
          pendingRequestCode = -1;
          pendingRingtoneType = -1;
        }
      });
  }

  /**
   * Stores the code and position. Without the storage permission the request goes to
   * onRequestPermissionsResult, after an explanation dialog when the system says one should be
   * shown; with it granted, the ringtone is set right away and the pending values are cleared.
   */
  private void requestStoragePermission(int requestCode, int position)
  {
    pendingRequestCode = requestCode;
    pendingRingtoneType = position;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if(permissionCheck != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
              switch(which)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(Radio81989.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  pendingRequestCode = -1;
                  pendingRingtoneType = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
              pendingRequestCode = -1;
              pendingRingtoneType = -1;
            }
          });
      }
      else
      {
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    }
    else
    {
      switch(requestCode)
      {
        case PERM_RINGTONE:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERM_NOTIFICATION:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERM_ALARM:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }
  //endregion

  //region implementation of View.OnClickListener
  @Override
  public void onClick(View view)
  {
    // Handles the playback control buttons and the shuffle and repeat indicators.
    if(view != null)
      switch(view.getId())
      {
        case R.id.play:
          if(audioService != null)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Plays from the list's current index, or 0 when there is no list.
            intent.putExtra("com.mivorio.dev335074.app379109.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev335074.app379109.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio81989");
          }
          break;
        case R.id.pause:
          if(audioService != null)
          {
            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.stop:
          if(audioService != null)
          {
            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        case R.id.prev:
          // When the service is on this list it moves to the previous track; otherwise only the
          // local selection moves and the list redraws.
          if(isPlayingThisPlaylist())
          {
            final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if(playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;
        case R.id.next:
          if(isPlayingThisPlaylist())
          {
            final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
          }
          else if(playlist != null)
          {
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;
        case R.id.indicator_shuffle:
          Playlist.ShuffleMode shuffleMode = getPlaylistMode();
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
          if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          break;
        case R.id.indicator_repeat:
          // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no list it
          // starts from OFF.
          Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch(mode)
          {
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
          break;
      }
  }
  //endregion

  //region implementation of PlaylistAdapter.ItemClickListener
  @Override
  public final void onItemClick(final int position)
  {
    // Negative positions, such as a row no longer in the list, are ignored.
    if(position < 0) return;
    playTrack(position);
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio81989");
  }
  //endregion

  //region implementation of PlaylistAdapter.AdapterContextListener
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, final int position)
  {
    // Menu items use the action as group id and the position as item id, which
    // onContextItemSelected relies on. Track info is offered only for an existing item, and the
    // ringtone entry also needs telephony.
    if(playlist != null && playlist.isValidIndex(position))
    {
      String title;
      AudioItem item = playlist.getItem(position);
      if(item != null)
      {
        title = item.title;
        menu.setHeaderTitle(title);
        menu.add(AUDIO_CONTEXT_MENU_TYPE_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if(ringtoneAllowed && hasTelephony())
        menu.add(AUDIO_CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if(notificationAllowed)
        menu.add(AUDIO_CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      if(alarmAllowed)
        menu.add(AUDIO_CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      if(shareAllowed)
      {
        menu.add(AUDIO_CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  //endregion
}
