/*
 * Widens an int to a long that holds its unsigned 32-bit value, so -1 becomes 4294967295.
 */
package com.galsaza.utils.animation;

public class UnsignedIntUtils {
    public static long toUnsignedLong(int x) {
        return ((long) x) & 0xffffffffL;
    }
}
