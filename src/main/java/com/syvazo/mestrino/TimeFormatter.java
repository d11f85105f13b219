/*
 * Formats durations for display: 3,725,000 ms becomes 3725 s, which is 1 h, 2 min and 5 s, so
 * "1:02:05". Negative input is clamped to "0:00".
 */
package com.syvazo.mestrino;

import java.util.Locale;

final class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;

        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }

        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
