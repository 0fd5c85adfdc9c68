/*
 * Callback for a stream info download for one AudioItem: info that arrives is shown through
 * showTrackInfo, and on error codes -3 and -1 the failing url is stored in lastBadUrl, while other
 * codes are ignored.
 */
package com.mivorio.dev335074.app379109;

final class Radio69198$15 implements StreamInfoTask.DownloadCallback {
	final Radio69198 radio;
	final AudioItem item;

	Radio69198$15(Radio69198 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		this.radio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			this.radio.lastBadUrl = url;
		}

	}
}
