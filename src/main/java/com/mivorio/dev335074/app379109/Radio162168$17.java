/*
 * Closes dialog 3 and opens dialog 2 for one audio item, filled only from the item's own title and
 * description.
 */
package com.mivorio.dev335074.app379109;

final class Radio162168$17 implements Runnable
{
	
	final Radio162168 radio;
	
	final AudioItem item;
	
	Radio162168$17(Radio162168 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio162168.clearTrackInfoLookup(radio);
		Radio162168.access$5400(radio);
		radio.trackInfoTitle = item.title;
         // Emptying these stops an earlier track's details from showing in dialog 2.
         radio.trackInfoArtist = "";
         radio.trackInfoYear = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoShoutcast = "";
         radio.trackInfoDescription = item.description;
         
         Radio162168.resetTrackInfoScroll(radio);
         radio.trackInfoShowing = true;
         radio.showDialog(2);
	}

}
