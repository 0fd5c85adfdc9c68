/*
 * Runnable that reports a failed track info lookup on the radio screen given at construction,
 * using a long toast.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio257056$18
  implements Runnable
{
  final Radio257056 radio;

  Radio257056$18(Radio257056 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // Closes dialog 3 and shows a toast instead.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
