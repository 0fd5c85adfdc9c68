package com.mivorio.dev335074.app379109;

final class Radio69196$16
  implements TrackInfoCallback
{
  final Radio69196 this$0;
  final AudioItem val$item;

  Radio69196$16(Radio69196 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this$0.removeDialog(3);
    Radio69196.resetTrackInfo(this$0);
    this$0.trackTitle = val$item.title;
    // Title and description always come from the item. Artist, album and year come from trackInfo
    // only when it is not null; otherwise they are empty strings.
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackYear = trackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio69196.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    // The dialog is prepared only after all fields and views are filled, and before showDialog.
    Radio69196.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }
}
