package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio257056$18
  implements Runnable
{
  final Radio257056 this$0;

  Radio257056$18(Radio257056 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and shows a toast instead. 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
