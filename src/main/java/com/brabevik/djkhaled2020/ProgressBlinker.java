/*
 * Repeats a tick on the main thread every 500 ms for as long as running is true.
 */
package com.brabevik.djkhaled2020;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every interval while running; the screen blinks the elapsed time with it.
 */
public class ProgressBlinker {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    public ProgressBlinker(final Runnable tick) {
        task = new Runnable() {
            @Override
            public void run() {
                // The task reposts itself only while running is set, so clearing the flag ends the
                // chain at its next turn.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        // Removing the pending post stops the ticks at once rather than one interval later.
        handler.removeCallbacks(task);
    }
}
