/*
 * Drops partial seconds and clamps a negative input to zero before formatting. Locale.US keeps the
 * digits ASCII whatever the device locale is.
 */
package com.evlanex.kicaumasterburungmantenan;

import java.util.Locale;

/** Formats a position or duration in ms as "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        // For example, 3 725 000 ms is 3725 s and gives "1:02:05", while 65 000 ms gives "1:05".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
