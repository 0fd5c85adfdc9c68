package com.mivorio.dev335074.app379109;

/**
 * Told, on the main thread, the tags an AssetInfoTask or RemoteInfoTask read: null when the file
 * has none or can't be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
