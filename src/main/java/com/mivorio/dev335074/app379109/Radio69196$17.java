package com.mivorio.dev335074.app379109;

final class Radio69196$17
  implements Runnable
{
  final Radio69196 this$0;
  final AudioItem val$item;

  Radio69196$17(Radio69196 radio, AudioItem item)
  {
    this$0 = radio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // This shows the item with no looked-up details: title and description only, everything else
    // empty.
    this$0.removeDialog(3);
    Radio69196.resetTrackInfo(this$0);
    // Unlike the track-info callback, the dialog is prepared before the fields are set here.
    Radio69196.prepareTrackInfoDialog(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    Radio69196.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
