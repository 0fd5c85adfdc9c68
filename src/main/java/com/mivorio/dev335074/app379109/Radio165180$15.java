/*
 * Stream-info download callback: it stores the error message in radio.lastHtml only for ids -3 and
 * -1, ignores other error ids, and hands received info to Radio165180.showStreamInfo.
 */
package com.mivorio.dev335074.app379109;

final class Radio165180$15 implements StreamInfoTask.DownloadCallback {
    final Radio165180 radio;
    final AudioItem item;

    Radio165180$15(Radio165180 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int id) {
        if (id == -3 || id == -1) {
            radio.lastHtml = message;
        }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        Radio165180.showStreamInfo(this.radio, this.item, shoutcastInfo);
    }

}
