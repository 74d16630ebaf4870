package com.crystal.clear.sound;

import java.util.Locale;

/**
 * Formats play times for the time displays.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss", or "h:mm:ss" from an hour on. For example 83000 gives "1:23".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
