/*
 * A fallback that shows dialog 2 for an AudioItem without looked-up details. It removes dialog 3,
 * clears the lookup and calls access$5400 before setting the fields, then shows only the item's
 * title and description with the artist, album, year and Shoutcast fields empty.
 */
package com.mivorio.dev335074.app379109;

// Inner child: fields radio, item
final class Radio69197$17 implements Runnable {
    final Radio69197 radio;
    final AudioItem item;

    Radio69197$17(Radio69197 view, AudioItem item) {
        this.radio = view;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio69197.clearTrackInfoLookup(this.radio);
        Radio69197.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;

        Radio69197.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;

        this.radio.showDialog(2);
    }
}
