package com.syvazo.mestrino;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval on the main thread while running is set.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    final Runnable tick;
    boolean running;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();

                // The tick reposts itself only while running is set, so clearing running ends the
                // loop after the current action.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
