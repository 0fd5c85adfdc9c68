/*
 * Relays a stream-info lookup to its owner: a successful result goes to showTrackInfo for the
 * item, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml, while other codes
 * change nothing.
 */
package com.mivorio.dev335074.app379109;

final class ShoutcastInfoDownloadCallback implements StreamInfoTask.DownloadCallback {
    final Shoutcastradio_1586285433_92519f2b46 owner;
    final AudioItem item;

    ShoutcastInfoDownloadCallback(Shoutcastradio_1586285433_92519f2b46 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
        }
    }
}
