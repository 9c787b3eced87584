package com.galsaza.utils;

import java.util.Locale;

/**
 * The phone's language as HTTP requests announce it.
 */
public class LocaleUtils {

    /** Accept-Language value, e.g. "en-US,en;q=0.8". */
    public static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        if (country == null || country.length() == 0) {
            return lang;
        }
        return lang + "-" + country + "," + lang + ";q=0.8";
    }
}
