/*
 * Reports a failed track-info fetch on a Radio24823 page with a long toast, after removing dialog
 * 3.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24823ErrorRunnable implements Runnable {
	final Radio24823 outer;
	
	Radio24823ErrorRunnable(Radio24823 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		// Dialog 2 is not opened.
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
