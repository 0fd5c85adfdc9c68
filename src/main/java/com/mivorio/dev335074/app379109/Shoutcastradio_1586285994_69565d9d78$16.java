/*
 * Handles the finished track-info lookup for one AudioItem by filling the activity's trackInfo
 * fields and then showing dialog 2. Title and description come from the item. Artist, album and
 * year come from the result, or are empty strings when the result is null, and the Shoutcast field
 * is always cleared.
 */
package com.mivorio.dev335074.app379109;

final class Shoutcastradio_1586285994_69565d9d78$16 implements TrackInfoCallback {
    final Shoutcastradio_1586285994_69565d9d78 activity;
    final AudioItem item;

    Shoutcastradio_1586285994_69565d9d78$16(Shoutcastradio_1586285994_69565d9d78 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1586285994_69565d9d78.clearTrackInfoLookup(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1586285994_69565d9d78.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Here access$5400 runs after showingTrackInfo is set, and showDialog(2) comes last, once
        // every field holds its new value.
        Shoutcastradio_1586285994_69565d9d78.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
