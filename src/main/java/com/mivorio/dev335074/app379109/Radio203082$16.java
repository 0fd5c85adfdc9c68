/*
 * Fills the activity's track info fields from a TrackInfo result for one audio item, removing
 * dialog 3 first and showing dialog 2 last. Title and description always come from the item.
 * Artist, album and year come from the result, or become empty strings when it is null, and the
 * shoutcast field is always cleared.
 */
package com.mivorio.dev335074.app379109;

final class Radio203082$16 implements TrackInfoCallback
{
    final  Radio203082 radio;
    final AudioItem item;

    Radio203082$16(final Radio203082 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        // Views are refreshed only after every field is set, and before the dialog is reset and
        // shown.
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.resetTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
