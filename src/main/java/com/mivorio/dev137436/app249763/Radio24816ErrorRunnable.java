package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24816ErrorRunnable implements Runnable {
	
	final Radio24816 owner;            //ref. to the original object

	Radio24816ErrorRunnable(Radio24816 owner) {
		
		this.owner = owner;
	}           

	@Override
	public final void run() {
		
		owner.removeDialog(3);
		// No dialog is shown on this path.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
