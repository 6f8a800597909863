package com.mivorio.dev137436.app249763;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, for example to blink
 * the elapsed time while playback is paused. The task itself decides what each tick shows.
 */
public class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * A second start while running does not add a second series of ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
