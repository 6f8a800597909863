package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24810$18 implements Runnable {
	final Radio24810 this$0;

	Radio24810$18(Radio24810 radio) {
		this$0 = radio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
