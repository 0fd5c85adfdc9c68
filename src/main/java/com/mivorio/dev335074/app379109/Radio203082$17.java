package com.mivorio.dev335074.app379109;

final class Radio203082$17 implements Runnable
{
    final  Radio203082 this$0;
    final AudioItem val$item;

    Radio203082$17(final Radio203082 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        // This is the fallback without track details. Only the item's title and description are
        // shown, and the other fields are blank.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is reset before the fields are set, and dialog 2 is shown last.
        this.this$0.resetTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
