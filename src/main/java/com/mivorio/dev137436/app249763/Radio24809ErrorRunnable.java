/*
 * Runnable for a failed track-info lookup: it drops Radio24809's managed dialog 3 and shows a long
 * failure toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24809ErrorRunnable implements Runnable {
	final Radio24809 radio;

	Radio24809ErrorRunnable(Radio24809 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
