package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24816$18 implements Runnable {
	
	final Radio24816 this$0;            //ref. to the original object

	Radio24816$18(Radio24816 this$0) {
		
		this.this$0 = this$0;
	}           

	@Override
	public final void run() {
		
		this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No dialog is shown on this path.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
