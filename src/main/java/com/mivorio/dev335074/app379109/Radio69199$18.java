package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio69199$18 implements Runnable 
{
	Radio69199$18 (Radio69199 radio)
	{
		owner = radio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is dismissed first so the message is not hidden behind it.
		Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio69199 owner;
					
}//anonymous class Radio69199$18
