/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev335074.app379109;

final class Radio69198$17 implements Runnable {
	final Radio69198 radio;
	final AudioItem item;

	Radio69198$17(Radio69198 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio69198.resetTrackInfoDialog(this.radio);
		// dismissTrackInfoProgress is called here, before the fields are set and dialog 2 is
		// shown.
		Radio69198.dismissTrackInfoProgress(this.radio);
		Radio69198 activity;
		(activity = this.radio).trackTitle = this.item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = this.item.description;
		Radio69198.refreshTrackInfoFields(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
