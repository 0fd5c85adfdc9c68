/*
 * Fills the outer screen's track-info fields for one AudioItem and shows dialog 2. Title and
 * description always come from the item, artist, album and year become empty strings when
 * trackInfo is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev335074.app379109;

final class Radio69557$16 implements TrackInfoCallback {
		
		final Radio69557 outer;
		final AudioItem item;
		Radio69557$16(Radio69557 raiod, AudioItem item) {
			outer = raiod;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			
			outer.removeDialog(3);
			outer.clearTrackInfoDialog();
    	    
			outer.trackInfoTitle = item.title;
			if (trackInfo != null) {
				outer.trackInfoArtist = trackInfo.artist;
				outer.trackInfoAlbum = trackInfo.album;
				outer.trackInfoYear = trackInfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
 
			// Runs after every field is assigned and before the views refresh.
			outer.prepareTrackInfo();

			outer.showingTrackInfo = true;
			outer.updateTrackInfoViews();
			outer.showDialog(2);

		}
		
	}
