/*
 * Removes dialog 3 and shows dialog 2 for one item with only its title and description filled in,
 * leaving artist, album, year and the Shoutcast field blank.
 */
package com.mivorio.dev335074.app379109;

final class Radio69196$17
  implements Runnable
{
  final Radio69196 radio;
  final AudioItem item;

  Radio69196$17(Radio69196 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio69196.resetTrackInfo(radio);
    Radio69196.prepareTrackInfoDialog(radio);
    radio.trackTitle = item.title;
    radio.trackArtist = "";
    radio.trackAlbum = "";
    radio.trackYear = "";
    radio.trackShoutcast = "";
    radio.trackDescription = item.description;
    Radio69196.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
