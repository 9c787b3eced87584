package org.teleal.cling.model;

/**
 * Stand-in for Cling's org.teleal.cling.model.ModelUtil (UPnP library, not served by any
 * registry): the two time conversions the app calls, between seconds and UPnP "H:MM:SS".
 */
public class ModelUtil {

    /** 3725 -> "01:02:05". */
    public static String toTimeString(long seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** "01:02:05" or "1:02:05.000" -> 3725; null or empty gives 0. */
    public static long fromTimeString(String s) {
        if (s == null || s.trim().length() == 0) {
            return 0;
        }
        String[] parts = s.trim().split(":");
        long seconds = 0;
        for (String part : parts) {
            seconds = seconds * 60 + (long) Double.parseDouble(part);
        }
        return seconds;
    }
}
