/*
 * Handles a failed Radio24810 track-info lookup. The owner screen is the toast's Context, so this
 * must run on its UI thread.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24810ErrorRunnable implements Runnable {
	final Radio24810 owner;

	Radio24810ErrorRunnable(Radio24810 radio) {
		owner = radio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
