/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio81989$18 implements Runnable {
    final Radio81989 owner;

    Radio81989$18(Radio81989 radio81989) {
        owner = radio81989;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
