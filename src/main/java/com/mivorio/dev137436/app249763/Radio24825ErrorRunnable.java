package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24825ErrorRunnable implements Runnable {
    final Radio24825 owner;

    Radio24825ErrorRunnable(Radio24825 radio24825) {
        owner = radio24825;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
