/*
 * Runnable that closes dialog 3 on the host and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class TrackInfoErrorTask
        implements Runnable
{
    @Override
    public final void run()
    {
        host.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio24812 host;

    TrackInfoErrorTask(Radio24812 radio)
    {
        host = radio;
    }
}
