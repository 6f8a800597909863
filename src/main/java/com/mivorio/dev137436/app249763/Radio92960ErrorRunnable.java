/*
 * Removes progress dialog 3 from the page before showing a long toast that no track info could be
 * got.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio92960ErrorRunnable implements Runnable {
    final Radio92960 radio;

    Radio92960ErrorRunnable(Radio92960 radio) {
    	this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
