package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24804ErrorRunnable
  implements Runnable
{
  final Radio24804 owner;

  Radio24804ErrorRunnable(Radio24804 paramRadio24804)
  {
    this.owner = paramRadio24804;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // The duration flag 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
