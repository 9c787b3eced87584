package com.galsaza.view.alarm.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats a time the way the speaker's timeSync command takes it: yyyyMMddHHmmss.
 */
public class TimeFormatter {

    public static String format(Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
    }
}
