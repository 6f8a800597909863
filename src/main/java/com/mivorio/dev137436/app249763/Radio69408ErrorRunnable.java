/*
 * Posted by fetchTrackInfo when no item is pending, this closes progress dialog 3 and shows a long
 * toast that track info is unavailable.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio69408ErrorRunnable
    implements Runnable
{
	final Radio69408 outer;
    Radio69408ErrorRunnable(final Radio69408 radio)
    {
        outer = radio;
    }

    @Override
	public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
