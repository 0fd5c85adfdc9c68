/*
 * Callback for one AudioItem's stream-info download: a result goes to the activity's showTrackInfo
 * with that item, and an error can only record the URL.
 */
package com.mivorio.dev335074.app379109;

final class Shoutcastradio_1586286286_25997e457c$15 implements StreamInfoTask.DownloadCallback {
    final Shoutcastradio_1586286286_25997e457c activity;
    final AudioItem item;

    Shoutcastradio_1586286286_25997e457c$15(Shoutcastradio_1586286286_25997e457c shoutcastradio_1586286286_25997e457c, AudioItem item) {
        this.activity = shoutcastradio_1586286286_25997e457c;
        this.item = item;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public void onError(String url, int responseCode) {
        // Only result codes -3 and -1 store the URL in lastUrl; any other code changes nothing.
        if (responseCode == -3 || responseCode == -1) {
            this.activity.lastUrl = url;
        }
    }
}
