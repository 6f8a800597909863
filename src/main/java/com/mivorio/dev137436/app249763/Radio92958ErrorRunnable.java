/*
 * Posted by fetchTrackInfo when no item is pending, this removes progress dialog 3 and shows a
 * long toast that track info failed.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio92958ErrorRunnable implements Runnable {
	final Radio92958 outer;

	Radio92958ErrorRunnable(Radio92958 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
