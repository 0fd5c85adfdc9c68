/*
 * Callback that fills the owner's track-info fields from the audio item and any TrackInfo it
 * receives, rebuilds the message text and then opens dialog 2 in place of the progress dialog.
 */
package com.mivorio.dev335074.app379109;

/** ShoutCast - Callback Method */
final class Radio69200$16 implements TrackInfoCallback {

    private final Radio69200 owner;
    private final AudioItem audioItem;

    Radio69200$16(Radio69200 o, AudioItem ai) {
        owner = o;
        audioItem = ai;
    }

    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dismiss progress dialog
        owner.removeDialog(3);
        // Set up track info state data
        owner.resetTrackInfoState(); // (initialise)
        owner.trackInfoTitle = audioItem.title;
        // With a null TrackInfo, artist, album and year are blanked, and the title and description
        // still come from the audio item.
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
        owner.trackInfoDescription = audioItem.description;
        // Update track info message text
        owner.updateTrackInfoText();
        // Show track info
        owner.showingTrackInfo = true;
        // The shown flag is set and the pending request cleared before the dialog opens.
        owner.clearPendingTrackInfo();
        owner.showDialog(2);
    }
}
