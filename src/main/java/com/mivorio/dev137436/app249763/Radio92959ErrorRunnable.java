/*
 * Closes progress dialog 3 on the page, then shows a long toast that the track info could not be
 * got.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio92959ErrorRunnable
    implements Runnable
{
    Radio92959ErrorRunnable(Radio92959 radio)
    {
        this.radio = radio;
    }

    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio92959 radio;
}
