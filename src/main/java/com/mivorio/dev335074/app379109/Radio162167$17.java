/*
 * Shows dialog 2 using only the AudioItem's title and description, with the artist, album, year
 * and shoutcast fields blanked.
 */
package com.mivorio.dev335074.app379109;

final class Radio162167$17
implements Runnable {
    final Radio162167 radio;
    final AudioItem item;

    Radio162167$17(Radio162167 radio162167, AudioItem audioItem) {
        this.radio = radio162167;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio162167.clearTrackInfoLookup(this.radio);
        // Unlike the lookup callback, this path calls access$5400 before the fields are filled in.
        Radio162167.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio162167.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
