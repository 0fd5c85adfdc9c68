/*
 * Handles a track info lookup result for one item: it removes dialog 3, calls
 * clearTrackInfoLookup, fills the owner's track info fields from the item and the result, resets
 * the scroll and shows dialog 2. A null result leaves artist, album and year empty rather than
 * null, and the shoutcast field is cleared in both cases.
 */
package com.mivorio.dev335074.app379109;

final class Radio81989$16 implements TrackInfoCallback {
    final Radio81989 owner;
    final AudioItem item;

    Radio81989$16(Radio81989 radio81989, AudioItem item) {
        owner = radio81989;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio81989.clearTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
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
        Radio81989.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio81989.access$5400(owner);
        owner.showDialog(2);
    }
}
