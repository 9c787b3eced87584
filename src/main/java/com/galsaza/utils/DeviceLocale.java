/*
 * Answers yes/no questions about the device from the default Locale's language and country codes
 * and from the build manufacturer and model. Each locale check reads Locale.getDefault() again on
 * every call, so a locale change at run time is seen on the next call. The manufacturer and model
 * are read once into static fields when the class loads. Both device checks go through
 * matchesDevice, and each locale check returns false at its first failed test.
 */
package com.galsaza.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class DeviceLocale {

    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;

    public static boolean isTargetRegion() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        // The country code is lowercased before it is compared, so the match ignores case. An
        // empty country code always gives false.
        String country = Locale.getDefault().getCountry().toLowerCase();
        if (TextUtils.isEmpty(country) || !country.equals("")) {
            return false;
        }
        return true;
    }

    public static boolean isTargetRegionGroup() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        String country = Locale.getDefault().getCountry().toLowerCase();
        // && binds tighter than ||, so this returns false when the country is empty or when it
        // equals neither of the two codes. Matching either code is enough to pass.
        if (TextUtils.isEmpty(country) || !country.equals("") && !country.equals("")) {
            return false;
        }
        return true;
    }

    public static boolean isLanguageGroupC() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isLanguageGroupD() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isLanguageGroupE() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isLanguageGroupF() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isLanguageGroupG() {
        String language = Locale.getDefault().getLanguage();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isUpperLanguageMatch() {
        // The language is uppercased here, unlike in the other checks, so the suffix test runs
        // against the uppercase form.
        String language = Locale.getDefault().getLanguage().toUpperCase();
        if (!language.endsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean startsWithLanguageI() {
        String language = Locale.getDefault().getLanguage();
        if (!language.startsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean startsWithLanguageJ() {
        String language = Locale.getDefault().getLanguage();
        if (!language.startsWith("")) {
            return false;
        }
        return true;
    }

    public static boolean isSamsungDevice() {
        String brand = "samsung";
        String userModel = "";
        final boolean matches = matchesDevice(brand, userModel);
        return matches;
    }

    public static boolean isBlankDeviceMatch() {
        final boolean matches = matchesDevice("", "");
        return matches;
    }

    /**
     * True when the manufacturer contains the brand or the model starts with userModel, both
     * compared in lowercase. Either match alone is enough, so a device can pass on its model
     * prefix whatever its manufacturer.
     */
    static final boolean matchesDevice(String brand, String userModel) {
        return manufacturer.toLowerCase().contains(brand.toLowerCase())
                || model.toLowerCase().startsWith(userModel.toLowerCase());
    }

}
