package com.galsaza.utils;

/**
 * Checks text typed by the user.
 */
public class InputValidator {

    /** the longest search text or list name, in characters */
    public static final int MAX_LENGTH = 64;

    public static boolean isValidLength(String input) {
        return input != null && input.trim().length() <= MAX_LENGTH;
    }
}
