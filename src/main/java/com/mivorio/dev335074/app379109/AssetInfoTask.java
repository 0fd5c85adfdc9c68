/*
 * Reads an audio asset's tags with a MediaMetadataRetriever on the task's background step and
 * hands the result to the callback in onPostExecute. A RuntimeException while reading gives null
 * instead of a result.
 */
package com.mivorio.dev335074.app379109;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file in the assets, from its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... descriptors) {
        // Only the first argument is used, and it must be an AssetFileDescriptor or the cast
        // throws.
        AssetFileDescriptor afd = (AssetFileDescriptor) descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's bytes within the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on both success and failure, and its own exceptions are dropped so
                // they cannot replace the result.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object trackInfo) {
        callback.onTrackInfo((TrackInfo) trackInfo);
    }
}
