/*
 * Marks one uri as downloaded in a named cache and saves that cache. It uses the map
 * AudioCacheService has registered under the name, otherwise reads the file, otherwise starts an
 * empty map, and writes the result with AudioCacheSaver.write. The service stays in the foreground
 * during the work and leaves it on destroy. Exactly one broadcast goes out per request.
 */
package com.mivorio.dev335074.app379109;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: marks the KEY uri as
 * downloaded to PATH in the AUDIO_CACHE_FILENAME map and saves that file, in the foreground. It
 * broadcasts SAVED with the key, path and autoplay extras, or ERROR or CANCELLED with the key.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev335074.app379109.AudioCacheUpdater.broadcast.";

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // Built as ERROR up front, so any exception below still leads to this broadcast being
        // sent.
        Intent result = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_KEY, key);
        try {
            AudioCacheMap map = AudioCacheService.findCache(filename);
            File file = getFileStreamPath(filename);
            // A registered map takes precedence over the file, so the change also shows in the
            // live map other code reads.
            if (map == null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    map = AudioCacheMap.readFrom(in);
                }
            } else if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Only the base name is stored, and getFilePath joins it back to the cache directory;
            // for example ".../cache/audio/abc.mp3" gives "abc.mp3". A null PATH makes new File
            // throw.
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Checked after the map has changed, so a registered map keeps the change even when
            // the save is skipped.
            if (cancelled) {
                result.setAction(BROADCAST + "CANCELLED");
            } else {
                AudioCacheSaver.write(this, map, filename);
                result.setAction(BROADCAST + "SAVED").putExtra(AudioCacheService.EXTRA_PATH, path)
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false))
                        .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                                (android.os.Parcelable) intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            }
        } catch (IOException | RuntimeException e) {
            // A RuntimeException, such as one from a null extra, also ends here and leaves the
            // ERROR action in place.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
