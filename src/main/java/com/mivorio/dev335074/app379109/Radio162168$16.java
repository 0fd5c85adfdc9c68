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
	  public final void onTrackInfoRetrieved(TrackInfo trackInfo){
		  // Dialog 3 is removed before either branch, so it goes whether or not track info
		  // arrived.
		  radio.removeDialog(3);
		  Radio162168.access$5200(radio);
		  if(trackInfo != null) {
			  // With info, artist, title and album are copied. Without it, they are cleared to
			  // empty strings so nothing from an earlier track remains. trackDetails is emptied in
			  // both cases.
			  radio.stationTitle = item.title;
			  radio.trackArtist = trackInfo.artist;
			  radio.trackTitle = trackInfo.title;
			  radio.trackAlbum = trackInfo.album;
			  radio.trackDetails = "";
			  radio.stationSubtitle = item.subtitle;
			  
			  Radio162168.access$5000(radio);
			  radio.trackInfoShown = true;
			  // trackInfoShown is set before access$5400 and dialog 2 in both branches.
			  Radio162168.access$5400(radio);
			  radio.showDialog(2);

		  } else {
			  // No track information was returned.
			  radio.stationTitle = item.title;
			  radio.trackArtist = "";
			  radio.trackTitle = "";
			  radio.trackAlbum = "";
			  radio.trackDetails = "";
			  radio.stationSubtitle = item.subtitle;
			  
			  Radio162168.access$5000(radio);
			  radio.trackInfoShown = true;
			  Radio162168.access$5400(radio);
			  radio.showDialog(2);
		  }
	  }

}
