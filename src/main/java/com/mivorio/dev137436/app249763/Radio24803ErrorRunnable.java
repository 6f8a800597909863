/*
 * Runnable for a failed track-info lookup on Radio24803: it drops managed dialog 3 and shows a
 * long toast saying the info could not be fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24803ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio24803ErrorRunnable(Radio24803 radio)
    {
        owner = radio;
    }

    private final Radio24803 owner;
}
