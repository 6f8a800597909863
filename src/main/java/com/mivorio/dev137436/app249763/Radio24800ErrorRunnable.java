package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24800ErrorRunnable implements Runnable {
  final Radio24800 owner;

  Radio24800ErrorRunnable(Radio24800 radio24800)
  {
    owner = radio24800;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
