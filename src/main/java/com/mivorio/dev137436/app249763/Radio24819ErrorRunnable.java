/*
 * Reports that track info could not be fetched: dialog 3 is removed from the Radio24819 page and a
 * long toast appears.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24819ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // The track-info fields stay untouched.
        radio.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio24819 radio;

    Radio24819ErrorRunnable(Radio24819 radio)
    {
        this.radio = radio;
    }
}
