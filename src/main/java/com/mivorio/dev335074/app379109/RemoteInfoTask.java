/*
 * Runs on a background thread and reads the title, artist, album and year tags of one audio file
 * with a MediaMetadataRetriever, then hands the result, or null, to the callback on the main
 * thread.
 */
package com.mivorio.dev335074.app379109;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a web address or a local path.
 */
public class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... uris) {
        String uri = (String) uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on every path; any exception from this release is ignored.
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
