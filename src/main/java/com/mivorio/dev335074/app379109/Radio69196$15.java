/*
 * Handles a StreamInfoTask download for one item, passing received info to showTrackInfo and
 * keeping the HTML of a failure in lastBadHtml for error codes -3 and -1 only.
 */
package com.mivorio.dev335074.app379109;

final class Radio69196$15
  implements StreamInfoTask.DownloadCallback
{
  final Radio69196 radio;
  final AudioItem item;

  Radio69196$15(Radio69196 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      radio.lastBadHtml = html;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    radio.showTrackInfo(item, info);
  }
}
