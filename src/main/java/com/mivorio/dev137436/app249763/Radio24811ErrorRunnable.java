/*
 * Runnable that removes dialog 3 from the given Radio24811 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24811ErrorRunnable implements Runnable
{
	final Radio24811 radio;

	Radio24811ErrorRunnable(Radio24811 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
