/*
 * Removes dialog 3 from the Radio24821 page, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24821ErrorRunnable
  implements Runnable
{
  final Radio24821 owner;

  Radio24821ErrorRunnable(Radio24821 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The page serves as the toast's Context.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
