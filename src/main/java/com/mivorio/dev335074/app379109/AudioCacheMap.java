/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so each get or put moves a key to the
 * newest end. Once the size passes the capacity, the least recently touched key is evicted; if it
 * had a file name, its file is deleted and reported to deleteCallback. Entries are created on
 * demand by the setters through entry(). Public accessors lock on the map object, and
 * statusListener hears each setStatus call outside that lock. writeTo and readFrom convert the
 * entries to UTF-8 JSON and back.
 */
package com.mivorio.dev335074.app379109;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: for each track uri, its state and downloaded file. It holds at most its
 * capacity of tracks; the least recently used one goes first, and its file is deleted.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String file, String path, boolean success);
    }

    /**
     * Has capacity 0, so any entry put into it is evicted at once and the map never keeps entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Public and not final. The eviction code reads it at each eviction, so a callback set later
     * is still used.
     */
    public DeleteCallback deleteCallback;
    public AsyncLoadTask.Listener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // 16 and 0.75 are the usual LinkedHashMap defaults. The true flag orders entries by access
        // instead of insertion, which is what makes eviction least-recently-used.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 3, the fourth distinct key brings the size
                // to 4, so the eldest entry is dropped.
                if (size() <= capacity) {
                    return false;
                }
                // An entry without a file name is dropped without touching the disk.
                if (eldest.getValue().fileName != null) {
                    String path = getFilePath(eldest.getKey());
                    // delete returns false instead of throwing when the file is missing, and that
                    // result goes to the callback.
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // True removes the eldest entry even when its file could not be deleted.
                return true;
            }
        };
    }

    /**
     * containsKey does not count as an access, so unlike the getters below it leaves the eviction
     * order unchanged.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves the key to the newest end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /** Downloaded, with a file name. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // An entry marked downloaded but without a file name does not count as cached.
        return item != null && item.downloaded && item.fileName != null;
    }

    /** The folder of the downloaded files, in the app's folder of the external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev335074.app379109/cache/audio").getAbsolutePath();
    }

    /** A file name for a uri's download, the same each time. */
    public String generateFileName(String key) {
        // Keeps the last path segment and turns any character other than letters, digits, dot,
        // underscore or hyphen into '_'; for example ".../a b.mp3" gives "a_b.mp3".
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x prints the hash as 8 hex digits, negative values included. The prefix keeps
        // ".../a/x.mp3" and ".../b/x.mp3" apart unless their hashCodes collide.
        return String.format("%08x_%s", key.hashCode(), name);
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        // Gives "" instead of null for an unknown key or an entry without a file.
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /** The downloaded file of a key; a key that is no entry is taken as a file name. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return getDirectory() + "/" + (item != null && item.fileName != null ? item.fileName : key);
    }

    public synchronized void setFileName(String key, String fileName) {
        // entry() adds a missing key, so setting on an unknown key may evict the least recently
        // used entry.
        entry(key).fileName = fileName;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            entry(key).state = state;
        }
        // The listener runs outside the lock, and the field is read without it.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread can see the new progress before the
     * new state.
     */
    public void update(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /** Copies the other map's entries into this one, over any of the same key. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // putAll counts each put as an access, so merged keys become the newest, and this
            // map's older entries are evicted first. The CacheItem objects are shared, not copied,
            // so later changes made through either map show in both.
            items.putAll(other.items);
        }
    }

    /**
     * Not locked itself. The public callers hold the lock, and readFrom fills a map no other
     * thread can see yet.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Writes the entries as JSON, least recently used first. */
    synchronized void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            // Iterating entrySet does not change access order, so the JSON lists entries eldest
            // first.
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                // JSONObject.put with a null value removes the key, so entries without a file name
                // are written with no fileName.
                json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Reads what writeTo wrote. */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        // The capacity comes from AudioCacheService, so a longer file keeps only its last entries
        // in json.keys() order, and evicted entries' files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                CacheItem item = map.entry(key);
                // valueOf throws IllegalArgumentException for an unknown name, which becomes the
                // IOException below.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                // The null fallback keeps a missing fileName as null, matching what writeTo leaves
                // out.
                item.fileName = o.optString("fileName", null);
                item.downloaded = o.optBoolean("downloaded");
                item.progress = o.optInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not an audio cache", e);
        }
        return map;
    }
}
