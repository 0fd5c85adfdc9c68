package com.mivorio.dev335074.app379109;

/**
 * Callback tied to one activity and one item; both are fixed at construction.
 */
final class Shoutcastradio_1586285994_69565d9d78$15 implements StreamInfoTask.DownloadCallback {
    final Shoutcastradio_1586285994_69565d9d78 activity;
    final AudioItem item;

    Shoutcastradio_1586285994_69565d9d78$15(Shoutcastradio_1586285994_69565d9d78 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        // The received info is passed on together with the item captured at construction.
        Shoutcastradio_1586285994_69565d9d78.showStreamInfo(this.activity, this.item, info);
    }

    @Override
    public void onError(String url, int durationSeconds) {
        // Only these two result codes record the URL; any other code leaves lastBadHtml as it was.
        if (durationSeconds == -3 || durationSeconds == -1) {
            this.activity.lastBadHtml = url;
        }
    }
}
