package com.mivorio.dev335074.app379109;

final class Radio162168$15 implements StreamInfoTask.DownloadCallback
{
	
	final Radio162168 radio;
	
	final AudioItem item;
	
	Radio162168$15(Radio162168 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Passes the downloaded stream information on to the activity.
	 */
	@Override
	public final void onInfoReceived(ShoutcastInfo info) {
		Radio162168.showStreamInfo(radio,item,info);
	}
	
	/**
	 * For the events -3 and -1, remembers the given URL.
	 */
	@Override
	public final void onError(String url, int event) {
		if(((-3==event)||(-1==event))){
			// Only events -3 and -1 replace lastBadHtml; every other event leaves the earlier URL in
			// place.
			radio.lastBadHtml = url;
		}
	}
}
