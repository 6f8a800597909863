package com.mivorio.dev137436.app249763;

/**
 * Formats a play position in milliseconds as elapsed time: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Negative positions (no position) give "0:00". Example: 75000 gives "1:15", 3725000 gives
     * "1:02:05".
     */
    public static String format(int millis) {
        int totalSeconds = millis > 0 ? millis / 1000 : 0;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
