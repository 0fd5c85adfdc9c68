/*
 * Closes dialog 3 and shows a long toast about unavailable track info, without ending the request
 * or touching any track fields.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio258190$18 implements Runnable {

    final Radio258190 radio;

    Radio258190$18(Radio258190 paramRadio) {
        radio = paramRadio;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
