/*
 * Repeats a callback on the main looper: start posts loop once, loop runs tick and posts itself
 * again 500 ms later, and stop removes the pending post.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread about every half second between start and stop (the
 * screens blink the current time with it while paused).
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // The running flag keeps a second start from posting a second loop, which would tick twice
        // as often; the first tick comes one interval after start.
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
