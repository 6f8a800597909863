package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24821ErrorRunnable
  implements Runnable
{
  final Radio24821 owner;

  Radio24821ErrorRunnable(Radio24821 paramRadio24821)
  {
    owner = paramRadio24821;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
