/*
 * Runnable that opens dialog 2 for an AudioItem without a lookup result: after closing dialog 3
 * and clearing the lookup, it takes title and description from the item and blanks artist, album,
 * year and Shoutcast. Here access$5400 runs before the fields are filled, not after.
 */
package com.mivorio.dev335074.app379109;

final class Radio257056$17
  implements Runnable
{
  final Radio257056 radio;
  final AudioItem item;

  Radio257056$17(Radio257056 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio257056.clearTrackInfoLookup(this.radio);
    Radio257056.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio257056.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
