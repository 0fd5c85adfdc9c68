/*
 * Runnable that removes dialog 3 and shows a long Toast with the unable_to_get_track_info string,
 * using the outer object as context.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Shoutcastradio_1588497780_58219ddb2b$18
	implements Runnable
{
	final Shoutcastradio_1588497780_58219ddb2b outer;
	Shoutcastradio_1588497780_58219ddb2b$18(Shoutcastradio_1588497780_58219ddb2b outer)
	{
		this.outer = outer;
	}
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
