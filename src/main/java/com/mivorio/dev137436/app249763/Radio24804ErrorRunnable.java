/*
 * Closes the owner's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24804ErrorRunnable
  implements Runnable
{
  final Radio24804 owner;

  Radio24804ErrorRunnable(Radio24804 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
