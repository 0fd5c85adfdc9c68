/*
 * Handles stream-info download results: info received is passed to Radio162169.showStreamInfo, and
 * an error message is kept in radio.lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev335074.app379109;

final class Radio162169$15 implements StreamInfoTask.DownloadCallback {

    final Radio162169 radio;
    final AudioItem item;

    Radio162169$15(Radio162169 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Radio162169.showStreamInfo(radio, item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Any other error code is ignored.
        if (code == -3 || code == -1) {
            radio.lastBadHtml = message;
        }
    }
}
