/*
 * Handles a track info result for one audio item by closing dialog 3, ending the pending request,
 * filling the radio's track info fields and then opening dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Radio258190$16 implements TrackInfoCallback {

    final Radio258190 radio;

    final AudioItem item;

    Radio258190$16(Radio258190 paramRadio, AudioItem audioItem) {
        radio = paramRadio;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // instead of keeping an earlier track's values.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoButtonVisibilityFlag();
        radio.showingTrackInfo = true;
        radio.refreshOptionsMenu();
        radio.showDialog(2);
    }

}
