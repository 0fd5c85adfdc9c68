/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio162167$18
implements Runnable {
    final Radio162167 radio;

    Radio162167$18(Radio162167 radio162167) {
        this.radio = radio162167;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
