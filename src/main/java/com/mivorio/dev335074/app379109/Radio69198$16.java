/*
 * Fills the activity's track fields from the item and from the TrackInfo lookup, then removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio69198$16 implements TrackInfoCallback {
	final Radio69198 radio;
	final AudioItem item;

	Radio69198$16(Radio69198 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio69198.resetTrackInfoDialog(this.radio);
		Radio69198 activity;
		(activity = this.radio).trackTitle = this.item.title;
		// A null TrackInfo empties artist, album and year, so values from an earlier item are not
		// shown.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// The shoutcast field is always cleared here. refreshTrackInfoFields runs only after every
		// field has been set, so the dialog shows this item's data.
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		Radio69198.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		Radio69198.dismissTrackInfoProgress(activity);
		activity.showDialog(2);
	}
}
