package com.mivorio.dev335074.app379109;

/**
 * What the audio cache knows of one track, keyed by its uri.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The name of the downloaded file in the cache folder, or null. */
    public String fileName;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
