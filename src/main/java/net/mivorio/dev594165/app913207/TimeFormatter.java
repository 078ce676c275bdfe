/*
 * Turns a millisecond count into an m:ss or h:mm:ss string for display, always with US digits
 * whatever the device locale.
 */
package net.mivorio.dev594165.app913207;

/**
 * Formats playing times.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** For example 65,000 ms gives "1:05" and 3,725,000 ms "1:02:05". */
    public static String format(final int millis) {
        // Negative input counts as zero and partial seconds are dropped, so 999 ms gives "0:00".
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        return hours > 0 ? String.format(java.util.Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
