/*
 * Shows track details for one AudioItem with no looked-up data: it removes dialog 3, clears the
 * lookup and calls access$5400, then takes the title and description from the item, blanks the
 * artist, album, year and shoutcast fields, and shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio69199$17 implements Runnable 
{
	Radio69199$17 (Radio69199 radio, AudioItem item)
	{
		owner = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Radio69199.clearTrackInfoLookup(owner);
		Radio69199.access$5400(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio69199.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}//run()

	private final AudioItem item;
	private final Radio69199 owner;
			
}//anonymous class Radio69199$17
