package com.mivorio.dev335074.app379109;

/**
 * This is the fallback when no lookup runs. Only the item's title and description are shown, and
 * the other fields are blank.
 */
final class Radio162167$17
implements Runnable {
    final /* synthetic */ Radio162167 val$radio;
    final /* synthetic */ AudioItem val$item;

    Radio162167$17(Radio162167 radio162167, AudioItem audioItem) {
        this.val$radio = radio162167;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.val$radio.removeDialog(3);
        Radio162167.access$5200(this.val$radio);
        Radio162167.access$5400(this.val$radio);
        this.val$radio.trackInfoTitle = this.val$item.title;
        this.val$radio.trackInfoArtist = "";
        this.val$radio.trackInfoAlbum = "";
        this.val$radio.trackInfoYear = "";
        this.val$radio.trackInfoShoutcast = "";
        this.val$radio.trackInfoDescription = this.val$item.description;
        Radio162167.access$5000(this.val$radio);
        this.val$radio.showingTrackInfo = true;
        this.val$radio.showDialog(2);
    }
}
