package com.mivorio.dev137436.app249763;

import android.widget.Toast;

/**
 * Removes the loading dialog and reports that the track info could not be
 * retrieved.
 */
final class Radio24824ErrorRunnable implements Runnable
{

    final Radio24824 radio;

    Radio24824ErrorRunnable(Radio24824 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        // Only dialog 3 is removed; no track info fields change and dialog 2 is not shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
