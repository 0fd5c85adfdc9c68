/*
 * Handles a track-info lookup result: it removes dialog 3, clears the lookup, fills radio's
 * track-info fields from item and trackInfo, and shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio162169$16 implements TrackInfoCallback {

    final Radio162169 radio;
    final AudioItem item;

    Radio162169$16(Radio162169 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio162169.clearTrackInfoLookup(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, year and album but still shows the item's title and
        // description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoYear = trackInfo.year;
            radio.trackInfoAlbum = trackInfo.album;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoYear = "";
            radio.trackInfoAlbum = "";
        }
        // The shoutcast field is always blanked.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio162169.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio162169.access$5400(radio);
        radio.showDialog(2);
    }
}
