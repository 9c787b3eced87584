/*
 * Converts whole seconds to clock text and back: format splits the seconds into hours, minutes and
 * seconds and zero-pads them, while parse folds colon-separated fields left to right in base 60.
 * The named variants below only pass through to these two.
 */
package com.galsaza.model;

import java.util.Locale;

/**
 * Track times in seconds to and from the "h:mm:ss" / "mm:ss" text the player shows and the
 * speaker reports.
 */
public class TimeFormat {

    /** 75 -> "01:15", 3725 -> "1:02:05"; a negative time shows as "00:00". */
    public static String format(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Hours are whatever is left above 3599 seconds, so 3600 gives h=1, m=0, s=0 and the text
        // "1:00:00".
        long h = seconds / 3600;
        long m = (seconds % 3600) / 60;
        long s = seconds % 60;
        if (h > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /** "1:02:05" -> 3725, "01:15" -> 75, "75" -> 75; text that is no time gives 0. */
    public static long parse(String text) {
        if (text == null) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // Each field multiplies the running total by 60 before it is added, so "1:02:05"
                // gives 1, then 62, then 3725. A fractional field such as "15.5" is cut down to
                // 15.
                seconds = seconds * 60 + (long) Double.parseDouble(part.trim());
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds;
    }

    public static String formatTotal(long seconds) { return format(seconds); }
    public static String formatTick(long seconds) { return format(seconds); }
    public static String formatElapsed(long seconds) { return format(seconds); }
    public static String formatDuration(long seconds) { return format(seconds); }
    public static String formatTime(long seconds) { return format(seconds); }
    public static long parseTime(String text) { return parse(text); }
}
