/*
 * Callback for a StreamInfoTask that hands received stream info to the radio's showTrackInfo,
 * along with the audio item captured when the callback was built.
 */
package com.mivorio.dev335074.app379109;

// Listener for messages from the ShoutCastInfo background task
final class Radio258190$15 implements StreamInfoTask.DownloadCallback {

    final Radio258190 radio;

    final AudioItem item;

    Radio258190$15(Radio258190 paramRadio, AudioItem audioItem) {
        radio = paramRadio;
        item = audioItem;
    }

    @Override
    public void onInfoReceived(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public void onError(String html, int errorCode) {
        // Other error codes leave lastBadHtml holding its previous value.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
