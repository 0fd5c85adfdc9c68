/*
 * Runnable that shows dialog 2 using only the item's title and description, with every other
 * track-info field empty.
 */
package com.mivorio.dev335074.app379109;

final class Radio165180$17 implements Runnable {
    final Radio165180 radio;
    final AudioItem item;

    Radio165180$17(Radio165180 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio165180.clearTrackInfoLookup(this.radio);
        // Unlike the track-info callback, this calls access$5400 before the fields are filled
        // rather than after.
        Radio165180.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoYear = "";
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio165180.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
