package com.mivorio.dev335074.app379109;

final class Radio162169$17 implements Runnable {

    final Radio162169 radio;
    final AudioItem item;

    Radio162169$17(Radio162169 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio162169.access$5200(radio);
        Radio162169.access$5400(radio);
        radio.trackInfoItemTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoTitle = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoExtra = "";
        radio.trackInfoItemDescription = item.description;
        Radio162169.access$5000(radio);
        radio.trackInfoChanged = true;
        radio.showDialog(2);
    }
}
