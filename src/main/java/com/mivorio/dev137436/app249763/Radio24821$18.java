package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24821$18
  implements Runnable
{
  final Radio24821 this$0;

  Radio24821$18(Radio24821 paramRadio24821)
  {
    this$0 = paramRadio24821;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
