/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string when track info
 * cannot be shown.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

// Inner child: fields radio
final class Radio69197$18 implements Runnable {
    final Radio69197 radio;

    Radio69197$18(Radio69197 view) {
        this.radio = view;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);

        Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
