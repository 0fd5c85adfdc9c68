/*
 * Track info callback for one AudioItem: it removes dialog 3 and clears the lookup, fills the
 * owner's track fields from the item and the received TrackInfo, calls access$5400, and then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio69199$16 implements TrackInfoCallback 
{
	Radio69199$16 (Radio69199 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo ti)
	{
		owner.removeDialog(3);
		Radio69199.clearTrackInfoLookup(owner);
		owner.trackTitle = item.title;
		// A null TrackInfo blanks the artist, album and year, so no values from an earlier track
		// remain.
		if (ti != null)
		{
			owner.trackArtist = ti.artist;
			owner.trackAlbum = ti.album;
			owner.trackYear = ti.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio69199.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio69199.access$5400(owner);
		owner.showDialog(2);
	}//onTrackFinished()

	private final AudioItem item;
	private final Radio69199 owner;
		
}//anonymous class Radio69199$16
