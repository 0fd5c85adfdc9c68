/*
 * Handles the result of a stream info request for one audio item: received info goes with the item
 * to showTrackInfo, error codes -3 and -1 keep the returned HTML in lastBadHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev335074.app379109;

final class Radio203082$15 implements StreamInfoTask.DownloadCallback {
	final Radio203082 radio;
	final AudioItem item;

	Radio203082$15(Radio203082 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3) {
			radio.lastBadHtml = html;
			return;
		}
		if (errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
