package com.mivorio.dev335074.app379109;

final class Radio162168$16 implements TrackInfoCallback
{
	
	final Radio162168 radio;
	
	final AudioItem item;
	
	Radio162168$16(Radio162168 radio,
			AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	/**
	   * Called with the result of retrieving the track information.
	   * @param trackInfo the retrieved {@link TrackInfo}, or null if none was found.
	   */
	  @Override
	  public final void onTrackInfo(TrackInfo trackInfo){
		  // Dialog 3 is removed before either branch, so it goes whether or not track info
		  // arrived.
		  radio.removeDialog(3);
		  Radio162168.clearTrackInfoLookup(radio);
		  if(trackInfo != null) {
			  // With info, artist, year and album are copied. Without it, they are cleared to
			  // empty strings so nothing from an earlier track remains. The shoutcast text is emptied in
			  // both cases.
			  radio.trackInfoTitle = item.title;
			  radio.trackInfoArtist = trackInfo.artist;
			  radio.trackInfoYear = trackInfo.year;
			  radio.trackInfoAlbum = trackInfo.album;
			  radio.trackInfoShoutcast = "";
			  radio.trackInfoDescription = item.description;
			  
			  Radio162168.resetTrackInfoScroll(radio);
			  radio.trackInfoShowing = true;
			  // trackInfoShowing is set before access$5400 and dialog 2 in both branches.
			  Radio162168.access$5400(radio);
			  radio.showDialog(2);

		  } else {
			  // No track information was returned.
			  radio.trackInfoTitle = item.title;
			  radio.trackInfoArtist = "";
			  radio.trackInfoYear = "";
			  radio.trackInfoAlbum = "";
			  radio.trackInfoShoutcast = "";
			  radio.trackInfoDescription = item.description;
			  
			  Radio162168.resetTrackInfoScroll(radio);
			  radio.trackInfoShowing = true;
			  Radio162168.access$5400(radio);
			  radio.showDialog(2);
		  }
	  }

}
