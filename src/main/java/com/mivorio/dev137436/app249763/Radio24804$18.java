package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24804$18
  implements Runnable
{
  final Radio24804 this$0;

  Radio24804$18(Radio24804 paramRadio24804)
  {
    this.this$0 = paramRadio24804;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration flag 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
