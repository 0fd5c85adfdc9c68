/*
 * Runnable that removes dialog 3 from the activity and then shows the unable_to_get_track_info
 * string as a long toast; it keeps no state besides the activity reference.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Shoutcastradio_1586286286_25997e457c$18 implements Runnable {
    final Shoutcastradio_1586286286_25997e457c activity;

    Shoutcastradio_1586286286_25997e457c$18(Shoutcastradio_1586286286_25997e457c shoutcastradio_1586286286_25997e457c) {
        this.activity = shoutcastradio_1586286286_25997e457c;
    }

    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
