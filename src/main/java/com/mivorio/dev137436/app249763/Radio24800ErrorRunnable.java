/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24800ErrorRunnable implements Runnable {
  final Radio24800 owner;

  Radio24800ErrorRunnable(Radio24800 radio)
  {
    owner = radio;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
