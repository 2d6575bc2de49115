package com.jalvevel.newalbum;

/**
 * Lets one thread ask a long-running load, save or download on another thread to stop.
 */
public interface CancelSignal {
    /**
     * This only asks; the work stops when it next checks isCancelled().
     */
    void cancel();

    boolean isCancelled();
}
