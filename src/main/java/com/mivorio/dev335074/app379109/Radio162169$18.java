package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio162169$18 implements Runnable {
    final Radio162169 radio;

    Radio162169$18(Radio162169 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
