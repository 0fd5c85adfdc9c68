/*
 * Loads a saved audio cache file on the IntentService's worker thread and parses it with
 * AudioCacheMap.readFrom. It registers the parsed map with AudioCacheService unless the service
 * was destroyed while parsing. Each request ends in exactly one local broadcast, whose action is
 * the BROADCAST prefix followed by the result word.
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
 * Reads an audio cache file from the app's files and registers its map with AudioCacheService
 * under the file's name, then broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with the
 * file name and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev335074.app379109.AudioCacheLoader.broadcast.";

    /**
     * Set by onDestroy and read on the worker thread, so it is volatile. It is checked only after
     * parsing, so a cancelled load still reads the whole file.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Stays ERROR when the file name extra is missing, or when reading or parsing throws an
        // IOException.
        String result = "ERROR";
        File file = filename != null ? getFileStreamPath(filename) : null;
        if (file != null && !file.exists()) {
            result = "FILE_NOT_FOUND";
        } else if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                AudioCacheMap map = AudioCacheMap.readFrom(in);
                // The map is parsed but not registered, so a destroyed service leaves no trace of
                // it.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Sent in every case, with a null file name if the extra was missing, so a waiting
        // receiver always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false)));
    }
}
