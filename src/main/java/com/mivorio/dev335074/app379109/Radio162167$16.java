/*
 * Handles a track-info lookup result for one AudioItem: it closes dialog 3, fills the activity's
 * trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio162167$16
implements TrackInfoCallback {
    final Radio162167 radio;
    final AudioItem item;

    Radio162167$16(Radio162167 radio162167, AudioItem audioItem) {
        this.radio = radio162167;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio162167.clearTrackInfoLookup(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with the artist, album and year left blank and the
        // title and description taken from the item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, because this path shows only track info.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio162167.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio162167.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
