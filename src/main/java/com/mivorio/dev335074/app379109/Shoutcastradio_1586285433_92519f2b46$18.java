/*
 * Closes dialog 3 and shows a long toast reporting that track info could not be fetched, using the
 * owner as the toast's Context.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1586285433_92519f2b46 owner;

    TrackInfoErrorRunnable(Shoutcastradio_1586285433_92519f2b46 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
