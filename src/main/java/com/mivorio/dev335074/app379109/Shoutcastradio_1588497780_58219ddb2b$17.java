/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, and clears artist,
 * album, year and the shoutcast field. Here refreshTrackInfo runs before the fields are filled.
 */
package com.mivorio.dev335074.app379109;

final class Shoutcastradio_1588497780_58219ddb2b$17
	implements Runnable
{
	final AudioItem item;
	final Shoutcastradio_1588497780_58219ddb2b outer;
	Shoutcastradio_1588497780_58219ddb2b$17(Shoutcastradio_1588497780_58219ddb2b outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
@Override
public final void run()
{
	outer.removeDialog(3);

	outer.resetTrackInfo();

	outer.refreshTrackInfo();
	
	outer.trackInfoTitle = item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = item.description;
	outer.updateTrackInfoDisplay();
	outer.showingTrackInfo = true;
	outer.showDialog(2);
}
}
