package com.mivorio.dev335074.app379109;

/** ShoutCast - Show Plain Track Info */
final class Radio69200$17 implements Runnable {

    private final Radio69200 owner;
    private final AudioItem audioItem;

    Radio69200$17(Radio69200 o, AudioItem ai) {
        owner = o;
        audioItem = ai;
    }

    @Override
    public void run() {
        // Dismiss progress dialog
        owner.removeDialog(3);
        // Set up track info state data
        owner.resetTrackInfoState();
        owner.clearPendingTrackInfo();
        // Used when no track info is available: only the title and description come from the audio
        // item, and every other field is blanked.
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        // Update track info message text
        owner.updateTrackInfoText();
        // Show track info
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
