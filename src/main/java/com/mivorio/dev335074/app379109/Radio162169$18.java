/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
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
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
