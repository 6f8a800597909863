/*
 * When run, closes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24799ErrorRunnable implements Runnable {
	Radio24799ErrorRunnable(Radio24799 radio) {
		owner = radio;
	}
	final Radio24799 owner;
	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
