package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24826ErrorRunnable
  implements Runnable
{
  final Radio24826 radio;

  Radio24826ErrorRunnable(Radio24826 paramRadio24826)
  {
    this.radio = paramRadio24826;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
