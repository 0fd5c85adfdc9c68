/*
 * Removes dialog 3 on the outer screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev335074.app379109;

import android.widget.Toast;

final class Radio69557$18 implements Runnable {
	
	final Radio69557 outer;
    	 Radio69557$18(Radio69557 radio69557) {   		
    		outer = radio69557; 		
    	}
    	public void run() {
    		outer.removeDialog(3);
    		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
    }
