package com.mivorio.dev335074.app379109;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track-info lookup, run off the main thread; a screen keeps the one it runs, to cancel it.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The tags the retriever found, or null when it found none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean none = info.title == null && info.artist == null && info.album == null && info.year == null;
        return none ? null : info;
    }
}
