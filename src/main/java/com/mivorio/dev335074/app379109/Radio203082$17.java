/*
 * Shows track info for an item without looked-up details: dialog 3 is removed, the fields are
 * cleared, title and description come from the item and the rest are emptied, then the views are
 * updated and dialog 2 is shown.
 */
package com.mivorio.dev335074.app379109;

final class Radio203082$17 implements Runnable
{
    final  Radio203082 radio;
    final AudioItem item;

    Radio203082$17(final Radio203082 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Here the dialog is reset before the fields are filled, while the TrackInfo callback
        // resets it after updating the views.
        this.radio.resetTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
