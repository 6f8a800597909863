/*
 * Closes the page's dialog 3, then shows the unable_to_get_track_info string to the user as a long
 * toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24807ErrorRunnable implements Runnable
{
  final Radio24807 radio;
  
  Radio24807ErrorRunnable(Radio24807 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast
      .makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
