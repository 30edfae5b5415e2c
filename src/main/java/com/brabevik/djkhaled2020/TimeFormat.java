/*
 * Formats a duration in milliseconds as minutes and seconds; minutes never roll over into hours,
 * so 3,600,000 gives "60:00".
 */
package com.brabevik.djkhaled2020;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as m:ss, for example 75000 as 1:15. */
    public static String format(int millis) {
        // Negative durations show as 0:00, and leftover milliseconds are dropped rather than
        // rounded.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
