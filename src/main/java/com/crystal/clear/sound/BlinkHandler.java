package com.crystal.clear.sound;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped, to blink a view.
 */
final class BlinkHandler {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkHandler(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again while running does not schedule a second tick.
     */
    void start() {
        if (!running) {
            running = true;
            handler.post(repeat);
        }
    }

    /**
     * Only removes the pending tick; the caller restores the view.
     */
    void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
