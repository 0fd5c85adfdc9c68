/*
 * Track-info callback that closes dialog 3, clears the pending lookup and fills the radio's
 * track-info fields before showing dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio165180$16 implements TrackInfoCallback {
    final Radio165180 radio;
    final AudioItem item;

    Radio165180$16(Radio165180 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio165180.clearTrackInfoLookup(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with year, artist and album empty. The title and
        // description always come from the item, and the shoutcast field is always cleared.
        if (trackInfo != null) {
            this.radio.trackInfoYear = trackInfo.year;
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
        } else {
            this.radio.trackInfoYear = "";
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165180.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        Radio165180.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
