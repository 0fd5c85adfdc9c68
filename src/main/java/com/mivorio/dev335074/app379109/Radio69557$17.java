/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with artist,
 * album, year and Shoutcast cleared.
 */
package com.mivorio.dev335074.app379109;

final class Radio69557$17 implements Runnable {
		final Radio69557 outer;
    	final AudioItem item;

    	Radio69557$17(Radio69557 raiod, AudioItem item) {
    		outer = raiod;
    		this.item = item;
    	}

    	public void run() {
    		outer.removeDialog(3);
    		outer.clearTrackInfoDialog();

    		// No track info available, show only the item's own title and description
    		outer.updateTrackInfoViews();
    		    		
    		// Unlike the TrackInfo callback, this refreshes the views before the fields below are
    		// assigned.
    		outer.trackInfoTitle = item.title;
    		outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			outer.prepareTrackInfo();

			outer.showingTrackInfo = true;
			outer.showDialog(2);
    	}
    }
