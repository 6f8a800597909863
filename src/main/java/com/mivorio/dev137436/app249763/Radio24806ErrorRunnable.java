/*
 * Closes the activity's dialog 3, then shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24806ErrorRunnable implements Runnable {
final Radio24806 activity;

Radio24806ErrorRunnable(Radio24806 radio) {
this.activity = radio;
}

@Override
public final void run() {
this.activity.removeDialog(3);
Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
