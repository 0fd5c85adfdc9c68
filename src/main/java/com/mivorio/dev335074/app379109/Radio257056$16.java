package com.mivorio.dev335074.app379109;

final class Radio257056$16
  implements TrackInfoCallback
{
  final Radio257056 this$0;
  final AudioItem val$item;

  Radio257056$16(Radio257056 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Radio257056.access$5200(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared here, whatever trackInfo holds.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Radio257056.access$5000(this.this$0);
    this.this$0.showingTrackInfo = true;
    Radio257056.access$5400(this.this$0);
    this.this$0.showDialog(2);
  }
}
