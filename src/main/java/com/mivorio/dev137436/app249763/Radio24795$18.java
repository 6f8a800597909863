package com.mivorio.dev137436.app249763;

import android.widget.Toast;

final class Radio24795$18 implements Runnable {
    final Radio24795 this$0;

    Radio24795$18(Radio24795 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
