/*
 * Callback that fills the outer object's track-info fields and shows them. It removes dialog 3 and
 * resets the fields. It takes title and description from the AudioItem, and artist, album and year
 * from trackInfo, or empty strings when trackInfo is null. Then it shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Shoutcastradio_1588497780_58219ddb2b$16
	implements TrackInfoCallback
{
	final Shoutcastradio_1588497780_58219ddb2b outer;
	final AudioItem item;
	
	Shoutcastradio_1588497780_58219ddb2b$16(
			Shoutcastradio_1588497780_58219ddb2b outer,
			AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);

		outer.resetTrackInfo();

		outer.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, whatever trackInfo holds.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.updateTrackInfoDisplay();

		outer.showingTrackInfo = true;
		outer.refreshTrackInfo();
		outer.showDialog(2);
	}
}
