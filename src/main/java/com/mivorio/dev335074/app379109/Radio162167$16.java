package com.mivorio.dev335074.app379109;

/**
 * Fills the track info fields from a lookup result and then swaps dialog 3 for dialog 2.
 */
final class Radio162167$16
implements TrackInfoCallback {
    final /* synthetic */ Radio162167 val$radio;
    final /* synthetic */ AudioItem val$item;

    Radio162167$16(Radio162167 radio162167, AudioItem audioItem) {
        this.val$radio = radio162167;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.val$radio.removeDialog(3);
        Radio162167.access$5200(this.val$radio);
        this.val$radio.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackInfo != null) {
            this.val$radio.trackInfoArtist = trackInfo.artist;
            this.val$radio.trackInfoAlbum = trackInfo.album;
            this.val$radio.trackInfoYear = trackInfo.year;
        } else {
            this.val$radio.trackInfoArtist = "";
            this.val$radio.trackInfoAlbum = "";
            this.val$radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this result comes from a track lookup.
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$item.description;
        Radio162167.access$5000(this.val$radio);
        this.val$radio.showingTrackInfo = true;
        Radio162167.access$5400(this.val$radio);
        this.val$radio.showDialog(2);
    }
}
