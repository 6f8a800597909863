/*
 * Ends a failed track-info request on a Radio24822 page by removing dialog 3 and showing the
 * unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24822ErrorRunnable implements Runnable {
	final Radio24822 radio;
	
	Radio24822ErrorRunnable(Radio24822 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
    	radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
