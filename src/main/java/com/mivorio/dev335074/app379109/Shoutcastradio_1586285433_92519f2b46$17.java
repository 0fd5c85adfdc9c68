/*
 * Shows the track-info dialog for an item without looked-up details: dialog 3 is closed, title and
 * description come from the item, artist, album, year and shoutcast fields are blanked, and dialog
 * 2 is opened.
 */
package com.mivorio.dev335074.app379109;

final class ShowPendingInfoRunnable implements Runnable {
    final Shoutcastradio_1586285433_92519f2b46 owner;
    final AudioItem item;

    ShowPendingInfoRunnable(Shoutcastradio_1586285433_92519f2b46 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Shoutcastradio_1586285433_92519f2b46.saveListPosition(owner);
        // Unlike TrackInfoDialogCallback, the list position is restored before the fields change
        // and syncPlayerUi runs.
        Shoutcastradio_1586285433_92519f2b46.restoreListPosition(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1586285433_92519f2b46.syncPlayerUi(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
