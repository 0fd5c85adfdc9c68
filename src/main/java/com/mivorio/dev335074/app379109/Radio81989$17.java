/*
 * Shows the track info dialog for an item with no looked-up data: after removing dialog 3 and
 * calling clearTrackInfoLookup, it takes title and description from the item, empties the other
 * fields and opens dialog 2; access$5400 runs here before the fields are filled.
 */
package com.mivorio.dev335074.app379109;

final class Radio81989$17 implements Runnable {
    final Radio81989 owner;
    final AudioItem item;

    Radio81989$17(Radio81989 radio81989, AudioItem item) {
        owner = radio81989;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio81989.clearTrackInfoLookup(owner);
        Radio81989.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio81989.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
