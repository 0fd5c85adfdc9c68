/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be obtained.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio69198$18 implements Runnable {
    final Radio69198 radio;

    Radio69198$18(Radio69198 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
