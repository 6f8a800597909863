/*
 * Removes dialog 3 and shows a long toast, with the owner as its context, saying track info could
 * not be fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24820ErrorRunnable implements Runnable 
{
	final Radio24820 owner;

	Radio24820ErrorRunnable(final Radio24820 owner) 
	{
		super();

		this.owner = owner;
	}

	@Override
	public final void run() 
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
