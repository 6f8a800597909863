/*
 * Handles a failed Radio24817 track-info lookup by removing dialog 3 and then showing a long toast
 * that uses the outer screen as Context.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24817ErrorRunnable implements Runnable {
	final Radio24817 outer;

	Radio24817ErrorRunnable(Radio24817 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);	// track info progress dialog
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
