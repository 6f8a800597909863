package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24823ErrorRunnable implements Runnable {
	final Radio24823 outer;
	
	Radio24823ErrorRunnable(Radio24823 radio) {
		outer = radio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
