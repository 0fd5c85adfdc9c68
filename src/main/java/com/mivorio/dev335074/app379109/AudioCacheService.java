/*
 * Runs an Android service that owns one current audio cache map, named by a cache file, and starts
 * downloads into it; saving, loading and updates to other cache files are handed to separate
 * worker services. Requests arrive as start intents or as direct calls from bound clients. Worker
 * results come back as local broadcasts to four inner receivers, which update the map, the pending
 * URL set and the count of foreground downloads, then rebroadcast the outcome to clients. The
 * fields currentKey, savingFile, loadingFile and queuedFile track which file is current and which
 * save or load is running. The lastChangeTime and lastSavedTime stamps decide whether the map is
 * dirty, and a static registry shares maps by file name.
 */
package com.mivorio.dev335074.app379109;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService manages the audio cache map, downloads and saves
 */
public class AudioCacheService extends Service implements AsyncLoadTask {

    /**
     * Actions dispatched by onStartCommand. ACTION_START only gets the service running, and
     * ACTION_SET_ITEM is matched but has no effect.
     */
    public static final String ACTION_START = "com.mivorio.dev335074.app379109.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev335074.app379109.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev335074.app379109.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev335074.app379109.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev335074.app379109.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE_FILE = "com.mivorio.dev335074.app379109.AudioCache.action.DELETE";

    /**
     * Client-facing local broadcasts. Every one is sent with CATEGORY_DEFAULT, so a client's
     * IntentFilter must include that category as well as the action, or the broadcast will not
     * match.
     */
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev335074.app379109.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev335074.app379109.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev335074.app379109.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev335074.app379109.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev335074.app379109.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_LOADED = "com.mivorio.dev335074.app379109.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.mivorio.dev335074.app379109.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev335074.app379109.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev335074.app379109.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Extra keys shared in both directions: they are written into worker start intents and read
     * back from worker broadcasts, so a worker and this service must agree on each string.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev335074.app379109.extra.FILENAME";
    static final String EXTRA_FROM_URI = "com.mivorio.dev335074.app379109.extra.FROM_URI";
    static final String EXTRA_OVERWRITE = "com.mivorio.dev335074.app379109.extra.OVERWRITE";
    static final String EXTRA_AUTOPLAY = "com.mivorio.dev335074.app379109.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev335074.app379109.extra.AUTOPLAY_INTENT";
    static final String EXTRA_TO_PATH = "com.mivorio.dev335074.app379109.extra.TO_PATH";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev335074.app379109.extra.ERROR_MESSAGE";
    static final String EXTRA_FILE = "com.mivorio.dev335074.app379109.extra.FILE";
    static final String EXTRA_STATUS = "com.mivorio.dev335074.app379109.extra.STATUS";
    static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev335074.app379109.extra.ONLY_IF_CHANGED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev335074.app379109.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev335074.app379109.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev335074.app379109.extra.PATH";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev335074.app379109.extra.MERGE_AND_DELETE";
    static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev335074.app379109.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev335074.app379109.extra.TOTAL_BYTES";
    static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev335074.app379109.extra.ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = "com.mivorio.dev335074.app379109.extra.TIMESTAMP";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev335074.app379109.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Used both when the channel is created in onCreate and when the builder is made; on API 26
     * and later a notification posted to an id with no channel is not shown, so the two uses must
     * stay equal.
     */
    private static final String AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates, and
     * returned by getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so maps outlive a single service instance within the process. registerCache creates
     * it lazily as a ConcurrentHashMap, and it stays null until the first registration, which is
     * why every reader checks for null.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds. isDirty compares lastChangeTime with this field; both start at 0,
     * so a new instance counts as clean until its first recorded change.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * File name that currentMap belongs to; it is empty until selectFile or switchCache sets it.
     * Each download is tagged with this value so later broadcasts can be matched to the map that
     * started them.
     */
    private String currentKey = "";
    /**
     * Name of the save in progress. startSave skips a second save of the same name, and the saver
     * receiver resets it to "" on SAVED, CANCELLED or ERROR for that name.
     */
    private String savingFile;
    /**
     * Name of the plain load in progress. loadCache skips a repeat load of the same name, and the
     * loader receiver resets it when that load ends.
     */
    private String loadingFile;
    /**
     * A load to run once the current save ends. When it is non-empty, the saver receiver starts it
     * after any save outcome and then empties it.
     */
    private String queuedFile = "";
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads counted by showForeground. Each counted download that ends decrements
     * it; the value is clamped at zero, and on reaching zero the service saves if dirty and leaves
     * the foreground.
     */
    private int activeDownloads;
    /**
     * URLs with a download in flight. The set is null when empty: addPendingUrl creates it, and
     * every removal sets it back to null once the last URL is gone, so each reader must allow for
     * null.
     */
    private Set<String> pendingUrls;

    /**
     * Deletion callback for the map
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() {
        // Delete callback attached to whichever map is current. On success it tells clients with
        // BROADCAST_DELETED (URL and path); on failure it sends BROADCAST_ERROR with a localized
        // message naming the path.
        @Override
        public void onFileDeleted(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the delete callback at construction. The status listener is attached later, in
     * onCreate, because mapListener is declared below this field and is still null while this
     * initializer runs.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteCallback);

    /**
     * Listener for the map status
     */
    private AsyncLoadTask.Listener mapListener = new AsyncLoadTask.Listener() {
        // Status listener attached to the current map. It stamps lastChangeTime, so any status
        // change makes the map dirty, then sends BROADCAST_STATUS_CHANGE and finally forwards to
        // listener if one is set.
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            // File status has changed: set dirty flag and broadcast status
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state travels as its enum name() string rather than as a serializable extra.
            intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(file, state);
            }
        }
    };
    /**
     * Optional second receiver of status changes; when it is null, mapListener only broadcasts.
     */
    private AsyncLoadTask.Listener listener;

    /**
     * Receiver for the cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the three outcomes from AudioCacheSaver. A result is acted on only when its
         * filename equals savingFile, so results for other or earlier saves are dropped. In all
         * three branches savingFile is cleared and then any queued load starts, so a queued load
         * waits for the save whatever its outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Save completed
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Start queued load operation
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Save operation was cancelled
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Start queued load operation
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Save operation resulted in an error
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // Start queued load operation
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receiver for the file downloader
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Applies FileDownloader broadcasts to the current map. Each broadcast carries the cache
         * file name the download was started under. currentMapOwner is true when that name equals
         * currentKey; otherwise an event is applied only if the current map already contains the
         * URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // Example: a download starts under "a", then selectFile("b") makes "b" current. Its
            // broadcasts now have currentMapOwner false, so they touch currentMap only if "b"
            // holds that URL, and DOWNLOADED is also forwarded to AudioCacheUpdater for "a".
            boolean currentMapOwner = key != null && key.equals(currentKey);
            if ("com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (currentMapOwner || currentMap.contains(url))) {
                    // Download has started
                    String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    currentMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    // The URL may already be pending from startDownload; a set keeps one copy, so
                    // adding it again changes nothing.
                    addPendingUrl(url);
                    broadcastDownloading(url, filepath);
                }
            }
            if ("com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    // Mark the item as downloaded and check for autoplay intent
                    if (currentMapOwner || currentMap.contains(url)) {
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag and the DOWNLOADED status are both set; they are
                        // separate pieces of state in the map.
                        currentMap.setDownloaded(url, true);
                        currentMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires only when the flag is set and the
                        // intent is present. A PendingIntent already cancelled by its creator is
                        // skipped without a broadcast.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored
                                }
                            }
                        }
                        // This is computed before the URL is removed below, because after removal
                        // isPendingDownload would return false and the counted download would
                        // never be decremented.
                        boolean pendingDownload = currentMapOwner || isPendingDownload(url);
                        // Remove from pending set and notify clients
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        // Clients get DOWNLOADED whether or not this download was counted in
                        // activeDownloads.
                        broadcastDownloaded(url, filepath);
                        if (pendingDownload) {
                            --activeDownloads;
                            // stopForeground(true) also removes the progress notification. The
                            // save is started first so the finished download is persisted under
                            // currentKey.
                            if (activeDownloads <= 0) {
                                // Stop foreground if all  file downloads are complete
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download was started under another cache file, so AudioCacheUpdater
                    // records it in that file. This runs even when the current map also contains
                    // the URL and was updated above.
                    if (!currentMapOwner) {
                        // The download belongs to another cache file; let AudioCacheUpdater record it there
                        String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                        // All three values are required; url was already checked non-empty by the
                        // enclosing test, so key and filepath are the cases that actually stop
                        // here.
                        if (key == null || key.length() <= 0 || url == null || url.length() <= 0
                                || filepath == null || filepath.length() <= 0) {
                            // AudioCacheUpdater can't be started
                            return;
                        }
                        Intent updateIntent = new Intent(
                                "com.mivorio.dev335074.app379109.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copy extras from the original download intent
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, key);
                        updateIntent.putExtra(EXTRA_KEY, url);
                        updateIntent.putExtra(EXTRA_PATH, filepath);
                        // startForegroundService is needed because API 26 and later refuse
                        // background starts of a plain service; the started service then has to
                        // call startForeground promptly.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                    // Ends DOWNLOADED handling; none of the later action checks could match this
                    // action anyway.
                    return;
                }
            }
            if ("com.mivorio.dev335074.app379109.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (currentMapOwner || currentMap.contains(url))) {
                    // A missing byte count reads as 0. setProgress(0, 0, false) removes the
                    // progress bar, so a download with an unknown total shows only the file name.
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0l);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0l);
                    String file = intent.getStringExtra(EXTRA_TO_PATH);
                    if (file == null) {
                        file = "";
                    } else {
                        // Keeps only the last path part, for example "/data/x/cache/abc.mp3"
                        // becomes "abc.mp3". A backslash is used when there is no slash, and a
                        // name with neither is left whole.
                        int fileStart = file.lastIndexOf('/');
                        if (fileStart < 0) {
                            fileStart = file.lastIndexOf('\\');
                        }
                        if (fileStart >= 0) {
                            file = file.substring(fileStart + 1);
                        }
                    }
                    // The builder is shared and lazily created, so the text and progress set here
                    // remain on it until the next update.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false).build();
                    // This uses the same id that startForeground uses, so it replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev335074.app379109.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (currentMapOwner || currentMap.contains(url))) {
                    // Cancel does the same counting bookkeeping as completion, but this receiver
                    // sends no client broadcast for it; clients see the change only through the
                    // status listener.
                    currentMap.setStatus(url, CacheItem.CacheState.CANCELLED);
                    // Remove from pending if it is there
                    if (currentMapOwner || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // Stop foreground if all  file downloads are complete
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev335074.app379109.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 && (currentMapOwner || currentMap.contains(url))) {
                    // A non-empty downloader message is forwarded with the URL. Otherwise the
                    // generic broadcastError is sent, which carries no message and an empty file.
                    currentMap.setStatus(url, CacheItem.CacheState.ERROR);
                    String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errMsg);
                        errorIntent.putExtra(EXTRA_FILE, url);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Remove from pending if it is there
                    if (currentMapOwner || isPendingDownload(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            // Stop foreground if all  file downloads are complete
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receiver for the cache loader
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheLoader results of two kinds. Plain loads concern currentKey and are
         * tracked with loadingFile. Merge-and-delete loads come from loadAndMerge, carry
         * EXTRA_MERGE_AND_DELETE, and never set loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // Merge path. findCache finds the loaded map only if a map is registered under
                    // filename. If none is, or the name equals currentKey, nothing happens and no
                    // broadcast is sent.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache into the current map and delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            AudioCacheMap newMap = findCache(filename);
                            if (newMap != null) {
                                // Set new map but reuse some properties
                                newMap.deleteCallback = mapDeleteCallback;
                                newMap.statusListener = mapListener;
                                if (newMap != currentMap && currentMap != null) {
                                    // The current entries are merged into the loaded map, which
                                    // then replaces currentMap under currentKey. Example: with
                                    // currentKey "main" and a loaded "old", the merged map is
                                    // registered as "main", "old" leaves the registry, its file is
                                    // deleted and it is marked not found.
                                    newMap.merge(currentMap); // Keep merged data
                                }
                                currentMap = newMap;
                                registerCache(currentKey, currentMap);
                                // Delete the cache file and mark it as deleted
                                File cacheFile = getFileStreamPath(filename);
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The deletion result is ignored; the marker written next
                                    // prevents a reload whether or not the delete succeeds.
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // No feedback required
                                        }
                                    }).execute(cacheFilePath);
                                }
                                // Mark as not found so it is not loaded again
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                // Marks the merged map dirty so that the next saveIfChanged writes
                                // it under currentKey.
                                lastChangeTime = System.currentTimeMillis();
                                // Broadcast that loading is complete
                                broadcastLoaded(filename);
                                // Returns without touching loadingFile, because merge loads never
                                // set it.
                                return;
                            }
                        }
                    } else if (filename.equals(currentKey)) {
                        // Switch map if necessary
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast that loading is complete
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the plain load being tracked is reported; a cancel for any other name is
                // ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    // Load operation was cancelled
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge file is only recorded, which stops loadAndMerge from retrying
                // it. A missing file for the tracked plain load is reported to clients as a
                // generic error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // Load operation resulted in an error
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Merge-load errors are ignored and not marked not found, so loadAndMerge can try
                // that file again later.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)
                        && filename != null && filename.equals(loadingFile)) {
                    // Load operation resulted in an error
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Receiver for the cache updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results for downloads that finished under another cache file.
         * EXTRA_KEY holds the URL, as set when the update was started. All three branches return
         * early without a key, and each counted download releases its foreground slot.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return; // Without a key there is nothing to do
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignored
                        }
                    }
                }
                // A download counts toward activeDownloads here only if its URL is still pending;
                // in both branches clients receive DOWNLOADED with the recorded path.
                boolean pendingDownload = isPendingDownload(key);
                if (pendingDownload) {
                    // Remove from pending set and notify clients
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Stop foreground if all  file downloads are complete
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only release bookkeeping; neither branch sends anything to
                // clients.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return; // Without a key there is nothing to do
                }
                // Remove from pending if it is there
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Stop foreground if all  file downloads are complete
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return; // Without a key there is nothing to do
                }
                // Remove from pending if it is there
                if (isPendingDownload(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        // Stop foreground if all  file downloads are complete
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Constructor
    public AudioCacheService() {
    }

    /**
     * Package-level access to the size used for new maps.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver. Otherwise activeDownloads
     * never returns to zero and the service stays in the foreground with its notification.
     */
    private void showForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap findCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(filename) : null);
    }

    /**
     * A null cache removes the entry, and a null or empty name is ignored. Registering the same
     * name again replaces the earlier map.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cacheRegistry != null) {
            if (cache != null) {
                cacheRegistry.put(filename, cache);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Writes "notfound_" plus the file name as true into the private "AudioCacheService"
     * preferences. apply() updates memory at once and writes to disk later, so loadAndMerge sees
     * the flag immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Save an audio cache map to a file
     * Reuse saver if one is already running
     * @param filename File to save
     */
    private void saveCache(String filename) {
        // The save always uses currentMap, whatever filename is given.
        startSave(filename, currentMap);
    }

    /**
     * The map is registered under the name before the saver starts, and only the file name travels
     * in the intent, so the map itself is reachable through that registry entry. A second save of
     * the name already saving is skipped.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            // Populate the service intent and start it using the compat routine to support API 26+
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Load an audio cache map from a file
     * @param filename File to load
     */
    final void loadCache(String filename) {
        // Plain startService is used, not the foreground variant. A repeat request for the name
        // already loading is skipped, and a matching queued load is dropped because it is now
        // running.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            // Start the loader
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * On a registry hit, the found map gets this service's callbacks and, when retainItems is set,
     * absorbs the current items. On a miss, an empty map is registered and a load is started. In
     * both cases currentKey becomes filename last.
     */
    private void switchCache(String filename, boolean retainItems) {
        AudioCacheMap newMap = findCache(filename);
        if (newMap == null) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteCallback);
            currentMap.statusListener = mapListener;
            registerCache(filename, currentMap);
            loadCache(filename);
        } else {
            newMap.deleteCallback = mapDeleteCallback;
            newMap.statusListener = mapListener;
            if (retainItems && currentMap != null && newMap != currentMap) {
                newMap.merge(currentMap);
            }
            currentMap = newMap;
        }
        currentKey = filename;
    }

    /**
     * startSave ignores an empty name, so nothing is saved while no cache file has been selected.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long now = System.currentTimeMillis();
            startSave(currentKey, currentMap);
        }
    }

    /**
     * Tells clients that a download has started for url, writing to filepath.
     */
    void broadcastDownloading(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String filepath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, url);
        intent.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure with no message and an empty file; it shares the BROADCAST_ERROR action with
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries a user-readable message together with the URL or file it concerns.
     */
    final void broadcastErrorMessage(String file, String userReadableString) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, userReadableString);
        intent.putExtra(EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after both plain and merge loads complete.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the URL under EXTRA_FROM_URI and the removed file under EXTRA_TO_PATH, the same layout
     * as the download broadcasts.
     */
    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only by startDownload, when an existing cached file is reused instead of being
     * downloaded again.
     */
    private void broadcastAlreadyInCache(String file, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, file);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict: a change and a save in the same millisecond (for example both at
     * 1000) count as clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Built once and reused for both the foreground and progress notifications. Text set by one
     * caller persists, which is why startDownload sets an empty text before showing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps the usually small pending set compact and ignores duplicates.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Returns false for a null URL and whenever nothing is pending.
     */
    final boolean isPendingDownload(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder wrapping this instance is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers and the channel are set up here because worker broadcasts can arrive as soon as
     * any download, save or load starts. On API 26 and later the channel is created with low
     * importance, is hidden on the lock screen, and shows no badge, lights or vibration.
     */
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    AUDIO_DOWNLOAD_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Makes sure a usable map exists before the status listener is attached below.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapDeleteCallback);
        }
        currentMap.statusListener = mapListener;
        if (downloaderReceiver == null) {
            // Create the receiver and register it
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev335074.app379109.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev335074.app379109.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev335074.app379109.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev335074.app379109.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // Create the receiver and register it
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale save name so startSave is not blocked when the receiver is
                // registered again.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            // Create the receiver and register it
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            // Create the receiver and register it
            IntentFilter filter = new IntentFilter("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returning true makes the system call onRebind when a client binds again later.
     */
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered before the final save, so this instance never observes the
     * outcome of that save. Afterwards the callbacks are detached because the map may still be
     * reachable through the static registry and must not keep calling into a destroyed service.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start intents by action. START_NOT_STICKY means the system does not recreate the
     * service after killing it unless start intents are still pending.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Process the intent based on the action
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do; the service is now running
        } else if (ACTION_SAVE_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Save and load fall back to currentKey when no filename is given. Example: a save
            // with no name, currentKey "main" and EXTRA_ONLY_IF_CHANGED set on a clean map does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            boolean onlyIfDirty = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfDirty || isDirty()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                filename = currentKey;
            }
            loadCache(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {
            // Not handled
        } else if (ACTION_DOWNLOAD.equals(action)) {
            // The autoplay PendingIntent is optional and may be null.
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE_FILE.equals(action)) {
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return START_NOT_STICKY;
    }

    /**
     * Merge a cache into the main cache map saving any entries in the current map
     * @param filename cache to merge into the main cache map
     */
    public final void loadAndMerge(String filename) {
        // filename must not be null. A file flagged not found in preferences, or the current file
        // itself, is skipped; otherwise the loader runs with the merge flag and the loader
        // receiver performs the merge.
        if (filename.length() > 0) {
            boolean loadMap = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    loadMap = !prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (loadMap && !filename.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Set the current cache file
     * @param filename File to be loaded into the current cache map
     */
    public final void selectFile(String filename) {
        // filename must not be null. A repeat of the current name returns at once. With no current
        // name, the items gathered so far are merged into the selected file's map. Otherwise the
        // old map is registered and saved under its own name, and the new file is switched to
        // without merging so entries do not cross between files.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentKey)) {
                    return; // Okay as is
                }
                if (currentKey == null || currentKey.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Save old map into registry then load the new one
                registerCache(currentKey, currentMap);
                saveCache(currentKey);
            }
            switchCache(filename, false);
        }
    }

    public final boolean startDownload(String url,
                                       boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns true when the URL is already pending, when an existing file is reused, or when a
        // download starts. It returns false when there is no map or URL, or when caching is
        // disabled.
        if (isPendingDownload(url)) {
            return true; // Already pending
        }
        boolean queued = currentMap != null && url != null && url.length() > 0;
        if (queued) {
            // The file is reused only when overwrite is off, the map lists it as cached and it
            // still exists on disk. A missing file falls through to a fresh download.
            if (!overwrite && currentMap.isCached(url)) {
                // A file is already cached for this URL - try to reuse it
                String filepath = currentMap.getFilePath(url);
                File file = new File(filepath);
                if (file.exists()) {
                    // File still exists - update cache status and tell client it can be used
                    currentMap.setStatus(url, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(url, filepath);
                    return true;

                }
            }
            // Start the file downloader
            if (CacheSettings.isCacheEnabled()) {
                // Only a download that really starts is counted and shown in the foreground.
                showForeground(getNotificationBuilder().setContentText("").build());
                // The status is QUEUED until the downloader's DOWNLOADING broadcast moves it on.
                currentMap.setStatus(url, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(currentMap.getDirectory());
                // Creates the directory before the downloader writes into it; the return value is
                // not checked.
                cacheDir.mkdirs();
                // The generated name is stored in the map first so that getFilePath below returns
                // the full target path.
                String filename = currentMap.generateFileName(url);
                currentMap.setFileName(url, filename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(url));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current cache file; receivers compare this tag with
                // currentKey after any later file switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The caller's overwrite flag only skips the reuse check above; the downloader
                // always receives false.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
                startService(intent);
                // Marked pending after the start, so a repeat call returns early at the top.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String url) {
        // Uses the defaults: no overwrite, no autoplay and no PendingIntent.
        return startDownload(url, false, false, null);
    }

    public final void setProgress(String key, int progress) {
        // Update the URL status
        if (currentMap != null) {
            // These delegates do nothing when there is no current map.
            currentMap.setProgress(key, progress);
        }
    }

    public final void updateItem(String key, int progress, CacheItem.CacheState status) {
        // Set both progress and status
        if (currentMap != null) {
            // Progress and status are updated in a single map call.
            currentMap.update(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    public final void cancelDownload(String url) {
        if (currentMap != null && url != null && url.length() > 0) {
            // A cancel request is sent only for QUEUED or DOWNLOADING items. The pending set and
            // the counter are updated later, when the CANCELLED broadcast arrives.
            CacheItem.CacheState status = currentMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Context context = getApplicationContext();
                Intent intent = new Intent("com.mivorio.dev335074.app379109.FileDownloader.action.CANCEL", null,
                        context, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentKey);
                startService(intent);
            }
        }
    }

    public final boolean deleteCachedFile(final String url) {
        // Returns false when there is no map, no URL, caching is disabled or nothing is cached. A
        // cached item with an empty path returns true without changing anything.
        if (currentMap == null || url == null || url.length() <= 0 ||
                !CacheSettings.isCacheEnabled() || !currentMap.isCached(url)) {
            return false;
        }
        final String filepath = currentMap.getFilePath(url);
        if (filepath == null || filepath.length() <= 0) {
            return true;
        }
        // Delete the file if it exists
        File file = new File(filepath);
        if (file.exists()) {
            // The delete runs asynchronously, so the method returns true before it finishes. The
            // callback clears the downloaded flag and resets the status to READY only on success,
            // and reports an error otherwise.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public void onComplete(boolean success) {
                    if (success) {
                        currentMap.setDownloaded(url, false);
                        currentMap.setStatus(url, CacheItem.CacheState.READY);
                        broadcastDeleted(url, filepath);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filepath));
                    }
                }
            });
            task.execute(filepath);
        } else {
            // File already deleted - clear downloaded flag and status
            currentMap.setDownloaded(url, false);
            currentMap.setStatus(url, CacheItem.CacheState.READY);
        }
        return true;
    }

    public final CacheItem getCacheItem(String key) {
        // CacheItem.empty() stands in when there is no map, so callers do not receive null from
        // this path.
        return (currentMap != null) ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return (currentMap != null) && currentMap.contains(key);
    }

    public final boolean isCached(String key) {
        return (currentMap != null) && currentMap.isCached(key);
    }

    public final String getFilePath(String key) {
        // Lookups return "" instead of null when there is no map.
        return (currentMap != null) ? currentMap.getFilePath(key) : "";
    }

    public final String getFileName(String key) {
        return (currentMap != null) ? currentMap.getFileName(key) : "";
    }

    public final String getAudioCacheDir() {
        return (currentMap != null) ? currentMap.getDirectory() : "";
    }
}
