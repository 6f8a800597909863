/*
 * Handles a failed Radio24808 track-info lookup. The screen is the toast's Context, so this must
 * run on a thread with a Looper, such as its UI thread.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24808ErrorRunnable implements Runnable {
    final Radio24808 radio;
    
    Radio24808ErrorRunnable(final Radio24808 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
