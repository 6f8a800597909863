/*
 * Runnable for a failed track-info lookup: it drops Radio24815's managed dialog 3 and shows a long
 * failure toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24815ErrorRunnable implements Runnable
{
	final Radio24815 outer;

	Radio24815ErrorRunnable(final Radio24815 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
