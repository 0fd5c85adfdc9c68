package com.mivorio.dev335074.app379109;

/**
 * Marks a part that loads or changes the audio cache in the background, and whose listener hears
 * of each change of an entry's state.
 */
public interface AsyncLoadTask {

    interface Listener {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
