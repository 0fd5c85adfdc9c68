/*
 * Closes dialog 3 and shows the unable_to_get_track_info string resource as a long toast over the
 * given activity.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio162168$18 implements Runnable
{
	final Radio162168 radio;
	Radio162168$18(Radio162168 radio) {
		this.radio = radio;
	}
	@Override
	public final void run(){
		 radio.removeDialog(3);
		 Toast.makeText(radio , R.string.unable_to_get_track_info , Toast.LENGTH_LONG).show();
	}
}
