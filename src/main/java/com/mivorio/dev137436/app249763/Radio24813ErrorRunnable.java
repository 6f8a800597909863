/*
 * Runnable for a failed track-info lookup on Radio24813: it drops managed dialog 3 and shows a
 * long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24813ErrorRunnable
	implements Runnable
{
	final Radio24813 radio;
	
	Radio24813ErrorRunnable(Radio24813 radio)
	{
		this.radio = radio;		
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();		
	}
}
