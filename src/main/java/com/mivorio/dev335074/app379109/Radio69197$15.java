/*
 * A stream-info callback tied to one Radio69197 and one AudioItem. Received Shoutcast info goes to
 * Radio69197.showStreamInfo, and when the error code is -3 or -1 the message is stored as the
 * radio's lastBadUrl.
 */
package com.mivorio.dev335074.app379109;

// Inner child: fields radio, item
final class Radio69197$15 implements StreamInfoTask.DownloadCallback {
    final Radio69197 radio;
    final AudioItem item;

    Radio69197$15(Radio69197 view, AudioItem item) {
        this.radio = view;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        Radio69197.showStreamInfo(this.radio, this.item, info);
    }

    @Override
    public final void onError(String message, int something) {
        if (something == -3 || something == -1) {
            this.radio.lastBadUrl = message;
        }
    }
}
