package com.mivorio.dev335074.app379109;

/**
 * Handles the result of fetching stream info for one item.
 */
final class Radio162167$15
implements StreamInfoTask.DownloadCallback {
    final /* synthetic */ Radio162167 val$radio;
    final /* synthetic */ AudioItem val$item;

    Radio162167$15(Radio162167 radio162167, AudioItem audioItem) {
        this.val$radio = radio162167;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Radio162167.access$3100(this.val$radio, this.val$item, shoutcastInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only failure codes -3 and -1 keep the returned text in lastBadHtml. Any other failure is
        // ignored.
        if (n == -3 || n == -1) {
            this.val$radio.lastBadHtml = string;
        }
    }
}
