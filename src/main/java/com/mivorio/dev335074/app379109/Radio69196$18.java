package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio69196$18
  implements Runnable
{
  final Radio69196 radio;

  Radio69196$18(Radio69196 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    // Dialog 3 is closed first so the message is not hidden behind it.
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
