/*
 * Formats a duration in seconds as zero-padded hours and minutes. It also formats a Unix time in
 * seconds as a localized month name followed by the day and the year.
 */
package com.galsaza.utils;

import android.content.res.Resources;

import com.galsaza.Creative.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatUtils {

    public static String formatDuration(long duration) {
        StringBuffer sb = new StringBuffer();
        // Leftover seconds are dropped. Example: 3725 gives hour 1 and min 2, both padded to two
        // digits. Under an hour, only the minutes are written.
        long hour = duration / 3600;
        long min = (duration % 3600) / 60;
        if (hour <= 0) {
            sb.append("").append(min < 10 ? "0" : "").append(min).append("");
        } else {
            sb.append(hour < 10 ? "0" : "").append(hour).append("").append(min < 10 ? "0" : "").append(min).append("");
        }
        return sb.toString();
    }

    public static String formatMonthDate(String dateTime, Resources resources) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // dateTime must be whole seconds in decimal text. Non-numeric text throws
        // NumberFormatException, and the value is scaled to milliseconds for Date.
        long dt = new Long(dateTime);// seconds
        Date date = new Date(dt * 1000);
        formatter.format(date);
        String mon = "";

        // getMonth counts from 0, so case 0 is January. The date is read in the default time zone.
        switch (date.getMonth()) {
            case 0:
                mon = resources.getString(R.string.qobuz_January);
                break;
            case 1:
                mon = resources.getString(R.string.qobuz_February);
                break;
            case 2:
                mon = resources.getString(R.string.qobuz_March);
                break;
            case 3:
                mon = resources.getString(R.string.qobuz_April);
                break;
            case 4:
                mon = resources.getString(R.string.qobuz_May);
                break;
            case 5:
                mon = resources.getString(R.string.qobuz_June);
                break;
            case 6:
                mon = resources.getString(R.string.qobuz_July);
                break;
            case 7:
                mon = resources.getString(R.string.qobuz_August);
                break;
            case 8:
                mon = resources.getString(R.string.qobuz_September);
                break;
            case 9:
                mon = resources.getString(R.string.qobuz_October);
                break;
            case 10:
                mon = resources.getString(R.string.qobuz_November);
                break;
            case 11:
                mon = resources.getString(R.string.qobuz_December);
                break;
        }

        StringBuffer sb = new StringBuffer();
        // getDate is the day of the month, and getYear counts from 1900, hence the added 1900.
        sb.append(mon + " " + date.getDate() + ", " + (date.getYear() + 1900));

        return sb.toString();
    }
}
