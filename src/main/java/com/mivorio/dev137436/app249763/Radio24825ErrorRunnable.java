/*
 * Removes dialog 3 from the Radio24825 page and shows a long toast that track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24825ErrorRunnable implements Runnable {
    final Radio24825 owner;

    Radio24825ErrorRunnable(Radio24825 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The owner page is the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
