/*
 * Passes a stream info download for one AudioItem back to Radio257056: received info is shown for
 * that item, and error codes -3 or -1 store the failing URL in lastBadUrl.
 */
package com.mivorio.dev335074.app379109;

final class Radio257056$15
  implements StreamInfoTask.DownloadCallback
{
  final Radio257056 radio;
  final AudioItem item;

  Radio257056$15(Radio257056 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo info)
  {
    Radio257056.showStreamInfo(this.radio, this.item, info);
  }

  @Override
  public final void onError(String url, int code)
  {
    if ((code == -3) || (code == -1))
      this.radio.lastBadUrl = url;
  }
}
