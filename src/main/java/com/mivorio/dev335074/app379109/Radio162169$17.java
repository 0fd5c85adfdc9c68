/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the lookup.
 */
package com.mivorio.dev335074.app379109;

final class Radio162169$17 implements Runnable {

    final Radio162169 radio;
    final AudioItem item;

    Radio162169$17(Radio162169 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio162169.clearTrackInfoLookup(radio);
        // Unlike Radio162169$16, this runs before the track-info fields are filled.
        Radio162169.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoYear = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio162169.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
