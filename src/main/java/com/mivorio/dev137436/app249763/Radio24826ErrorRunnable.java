/*
 * Reports a failed track-info fetch: dialog 3 is removed from the Radio24826 page and a long toast
 * shown.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24826ErrorRunnable
  implements Runnable
{
  final Radio24826 radio;

  Radio24826ErrorRunnable(Radio24826 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    // Track-info fields and dialog 2 are left alone.
    this.radio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
