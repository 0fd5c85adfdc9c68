/*
 * Fills the radio's track fields when track info arrives for one item, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from trackInfo, or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev335074.app379109;

final class Radio69196$16
  implements TrackInfoCallback
{
  final Radio69196 radio;
  final AudioItem item;

  Radio69196$16(Radio69196 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    Radio69196.resetTrackInfo(radio);
    radio.trackTitle = item.title;
    if (trackInfo != null)
    {
      radio.trackArtist = trackInfo.artist;
      radio.trackAlbum = trackInfo.album;
      radio.trackYear = trackInfo.year;
    }
    else
    {
      radio.trackArtist = "";
      radio.trackAlbum = "";
      radio.trackYear = "";
    }
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio69196.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio69196.prepareTrackInfoDialog(radio);
    radio.showDialog(2);
  }
}
