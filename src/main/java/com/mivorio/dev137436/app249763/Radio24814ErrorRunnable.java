/*
 * Handles a failed Radio24814 track-info lookup by removing dialog 3 and then showing a long toast
 * with the owner as Context.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24814ErrorRunnable
	implements Runnable
{

	final Radio24814 owner;

	Radio24814ErrorRunnable( Radio24814 radio)
	{
		owner = radio;
	}

	 @Override
	public void run()
		{
			owner.removeDialog(3);

			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
