/*
 * Receives the stream-info download result for one AudioItem and passes it to the outer
 * showTrackInfo. Only error codes -3 and -1 record the failing URL in lastFailedUrl.
 */
package com.mivorio.dev335074.app379109;

final class Radio69557$15 implements StreamInfoTask.DownloadCallback {
	
	 final Radio69557 outer;
    final AudioItem item;

    Radio69557$15(Radio69557 radio69557, AudioItem item) {
        outer = radio69557;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            outer.lastFailedUrl = url;
        }
    }
	
}
