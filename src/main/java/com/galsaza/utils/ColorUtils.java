package com.galsaza.utils;

/**
 * Colour helpers.
 */
public class ColorUtils {

    /** "#RRGGBB" of an ARGB colour, for HTML font tags */
    public static String toHexString(int color) {
        return String.format("#%06X", 0xFFFFFF & color);
    }
}
