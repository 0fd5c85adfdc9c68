/*
 * Receives the stream-info result for one audio item. On success it hands the info and the item to
 * the owner's showTrackInfo. On error it stores the URL in the owner's failedUrl only for result
 * codes -3 and -1, and ignores any other code.
 */
package com.mivorio.dev335074.app379109;

/** ShoutCast - Receives stream info for an audio item */
final class Radio69200$15 implements StreamInfoTask.DownloadCallback {

    private final Radio69200 owner;
    private final AudioItem audioItem;

    Radio69200$15(Radio69200 o, AudioItem ai) {
        owner = o;
        audioItem = ai;
    }

    @Override
    public void onInfoReceived(final ShoutcastInfo info) {
        owner.showTrackInfo(audioItem, info);
    }

    @Override
    public void onError(final String url, final int resultCode) {
        switch (resultCode) {
        case -3:
        case -1:
            owner.failedUrl = url;
            break;
        default:
            break;
        }
    }
}
