package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24814$18
	implements Runnable
{

	final Radio24814 this$0;

	Radio24814$18( Radio24814 radio24814)
	{
		this$0 = radio24814;
	}

	 @Override
	public void run()
		{
			this$0.removeDialog(3);

			Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
