package com.galsaza.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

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

    /** The app's resources switched to a language, e.g. to read a string as it is in "es". */
    public static Resources forLanguage(Resources res, String language) {
        Configuration config = res.getConfiguration();
        config.locale = new Locale(language);
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /** Back to the locale the resources had before forLanguage. */
    public static void restoreLocale(Resources res, Locale locale) {
        Configuration config = res.getConfiguration();
        config.locale = locale;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
