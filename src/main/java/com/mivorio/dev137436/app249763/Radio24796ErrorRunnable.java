/*
 * Runs against the owner page: closes its dialog 3, then shows the unable_to_get_track_info string
 * to the user as a long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24796ErrorRunnable implements Runnable {
    final Radio24796 owner;

    Radio24796ErrorRunnable(Radio24796 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
