/*
 * Repeats a runnable on the main looper every 500 ms until it is stopped; the first run comes one
 * interval after start.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread until stopped.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    Blinker(final Runnable runnable) {
        tick = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                // Rescheduled after each run, so the interval counts from the end of one run.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        // Removing first keeps a second start from creating two chains of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
