package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio92959ErrorRunnable
    implements Runnable
{
    Radio92959ErrorRunnable(Radio92959 radio92959)
    {
        radio = radio92959;
    }

    public final void run()
    {
        radio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio92959 radio;
}
