package com.galsaza.view.alarm.util;

import java.util.regex.Pattern;

/** Tests on strings. */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile(
            "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");

    /** Null or "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNullOrEmpty(String text) { return isEmpty(text); }

    public static boolean isNotEmpty(String text) { return !isEmpty(text); }

    /** Null, "" or only white space. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * A name the speaker's MCU frames cannot carry: blank, or holding '&' (ends a frame),
     * '+' (splits its fields) or a line break ('\r' pads names).
     */
    public static boolean isInvalidName(String name) {
        if (isBlank(name)) {
            return true;
        }
        for (char c : name.toCharArray()) {
            if (c == '&' || c == '+' || c == '\r' || c == '\n') {
                return true;
            }
        }
        return false;
    }
}
