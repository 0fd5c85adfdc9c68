package com.mivorio.dev335074.app379109;

final class Radio203082$15 implements StreamInfoTask.DownloadCallback {
	final Radio203082 this$0;
	final AudioItem val$item;

	Radio203082$15(Radio203082 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
		this$0.showTrackInfo(val$item, shoutcastInfo);
	}

	/**
	 * Error code -3 stores the returned html and returns early. Code -1 stores it too. Any other
	 * code is ignored.
	 */
	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3) {
			this$0.lastBadHtml = html;
			return;
		}
		if (errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
