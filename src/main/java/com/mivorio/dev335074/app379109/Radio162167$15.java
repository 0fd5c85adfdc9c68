/*
 * Receives the StreamInfoTask result for one AudioItem and passes stream info to
 * Radio162167.showStreamInfo.
 */
package com.mivorio.dev335074.app379109;

final class Radio162167$15
implements StreamInfoTask.DownloadCallback {
    final Radio162167 radio;
    final AudioItem item;

    Radio162167$15(Radio162167 radio162167, AudioItem audioItem) {
        this.radio = radio162167;
        this.item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Radio162167.showStreamInfo(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 record the uri in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.radio.lastBadHtml = uri;
        }
    }
}
