/*
 * Runnable that shows an item without lookup data. It removes dialog 3, clears the lookup and
 * calls access$5400 first. It then sets the trackInfo fields from the item's title and
 * description, leaving artist, album, year and Shoutcast empty, and shows dialog 2.
 */
package com.mivorio.dev335074.app379109;

final class Shoutcastradio_1586286286_25997e457c$17 implements Runnable {
    final Shoutcastradio_1586286286_25997e457c activity;
    final AudioItem item;

    Shoutcastradio_1586286286_25997e457c$17(Shoutcastradio_1586286286_25997e457c shoutcastradio_1586286286_25997e457c, AudioItem item) {
        this.activity = shoutcastradio_1586286286_25997e457c;
        this.item = item;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1586286286_25997e457c.clearTrackInfoLookup(this.activity);
        Shoutcastradio_1586286286_25997e457c.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1586286286_25997e457c.resetTrackInfoScroll(this.activity);
        // The flag is set before showDialog(2), in the same order as the lookup callback uses.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
