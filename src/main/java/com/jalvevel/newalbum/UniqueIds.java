package com.jalvevel.newalbum;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Numbers that are unique for the life of the process, used as PendingIntent request codes so a
 * new PendingIntent never replaces an earlier one.
 */
public final class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    private UniqueIds() {
    }

    public static int next() {
        // Starts at 1, and goes negative after Integer.MAX_VALUE calls.
        return last.incrementAndGet();
    }
}
