package com.jalvevel.newalbum;

import java.util.Locale;

/**
 * Formats player times for the time views.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 gives "1:23". Minutes are not wrapped into hours.
     */
    public static String formatTime(int millis) {
        // Truncates, so 83999 still gives "1:23". Locale.US keeps ASCII digits whatever the device
        // locale.
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
