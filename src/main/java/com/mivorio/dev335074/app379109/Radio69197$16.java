/*
 * Fills the Radio69197 track-info fields after a lookup and shows dialog 2 in place of dialog 3.
 * The title and description always come from the AudioItem. Artist, album and year come from the
 * TrackInfo, or become empty strings when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev335074.app379109;

// Inner child: fields radio, item
final class Radio69197$16 implements TrackInfoCallback {
    final Radio69197 radio;
    final AudioItem item;

    Radio69197$16(Radio69197 view, AudioItem item) {
        this.radio = view;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio69197.clearTrackInfoLookup(this.radio);

        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio69197.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio69197.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
