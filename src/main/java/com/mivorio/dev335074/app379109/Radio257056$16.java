/*
 * Handles a track info lookup result for one AudioItem: it closes dialog 3, clears the pending
 * lookup, fills the radio's track info fields, and opens dialog 2. A null result gives blank
 * artist, album and year; title and description always come from the item, and the Shoutcast field
 * is always cleared. The fields are set before showDialog, so they hold the new values when dialog
 * 2 appears.
 */
package com.mivorio.dev335074.app379109;

final class Radio257056$16
  implements TrackInfoCallback
{
  final Radio257056 radio;
  final AudioItem item;

  Radio257056$16(Radio257056 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio257056.clearTrackInfoLookup(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio257056.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio257056.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
