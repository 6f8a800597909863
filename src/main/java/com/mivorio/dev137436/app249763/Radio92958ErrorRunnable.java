package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio92958ErrorRunnable implements Runnable {
	final Radio92958 outer;

	Radio92958ErrorRunnable(Radio92958 paramRadio) {
		outer = paramRadio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
