package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio203082$18 implements Runnable
{
    final  Radio203082 this$0;

    Radio203082$18(final Radio203082 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
