/*
 * Handles a track-info lookup result by closing dialog 3, filling the owner's track-info fields
 * from the item and the result, refreshing the player UI and opening dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Shoutcastradio_1586285433_92519f2b46 owner;
    final AudioItem item;

    TrackInfoDialogCallback(Shoutcastradio_1586285433_92519f2b46 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Shoutcastradio_1586285433_92519f2b46.saveListPosition(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left unchanged.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1586285433_92519f2b46.syncPlayerUi(owner);
        owner.showingTrackInfo = true;
        Shoutcastradio_1586285433_92519f2b46.restoreListPosition(owner);
        owner.showDialog(2);
    }
}
