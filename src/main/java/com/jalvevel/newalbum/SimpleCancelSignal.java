package com.jalvevel.newalbum;

/**
 * One-way flag: once cancelled, it stays cancelled.
 */
public class SimpleCancelSignal implements CancelSignal {
    // Written on the main thread and read on the worker thread
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
