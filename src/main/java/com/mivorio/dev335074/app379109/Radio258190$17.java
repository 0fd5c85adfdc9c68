/*
 * Shows dialog 2 for one audio item with only its title and description, blanking artist, album,
 * year and shoutcast, after closing dialog 3 and ending the request.
 */
package com.mivorio.dev335074.app379109;

final class Radio258190$17 implements Runnable {

    final Radio258190 radio;

    final AudioItem item;

    Radio258190$17(Radio258190 paramRadio, AudioItem audioItem) {
        radio = paramRadio;
        item = audioItem;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.finishTrackInfoRequest();
        // The menu is refreshed here before showingTrackInfo is set, unlike the TrackInfoCallback
        // path.
        radio.refreshOptionsMenu();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTrackInfoButtonVisibilityFlag();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
