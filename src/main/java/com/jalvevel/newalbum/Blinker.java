package com.jalvevel.newalbum;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle at a fixed interval on the main thread, for example to blink a view. The owner
 * posts toggleTask and sets running; the task then posts itself again until stop() is called.
 */
public class Blinker {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One toggle every half second, so an on-off cycle takes one second.
     */
    final long delayMillis = 500;
    final Runnable toggleTask;

    public Blinker(final Runnable toggle) {
        toggleTask = new Runnable() {
            @Override
            public void run() {
                // After stop(), a task that still runs neither toggles nor posts itself again, so
                // the loop ends.
                if (running) {
                    toggle.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(toggleTask);
    }
}
