/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

/** ShoutCast - Track Info Not Found */
final class Radio69200$18 implements Runnable {

    private final Radio69200 owner;

    Radio69200$18(Radio69200 o) {
        owner = o;
    }

    @Override
    public void run() {
        // Dismiss progress dialog
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
