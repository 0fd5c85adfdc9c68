/*
 * Handles a stream info lookup for one item: received info goes to Radio81989.showStreamInfo with
 * that item, and on error the returned html is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev335074.app379109;

final class Radio81989$15 implements StreamInfoTask.DownloadCallback {
    final Radio81989 owner;
    final AudioItem item;

    Radio81989$15(Radio81989 radio81989, AudioItem item) {
        owner = radio81989;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio81989.showStreamInfo(owner, item, info);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3
                || errorCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
