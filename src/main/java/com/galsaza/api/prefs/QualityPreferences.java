package com.galsaza.api.prefs;

import android.content.Context;

import org.teleal.cling.support.c.a.e.a_2;

/** The streaming quality the user chose (prefs "quality_setting"), high definition until one is chosen. */
public class QualityPreferences {

    public static a_2 getQuality(Context context) {
        String name = context.getSharedPreferences("quality_setting", Context.MODE_PRIVATE)
                .getString("quality", a_2.HIGH_DEFINITION.name());
        return a_2.valueOf(name);
    }

    public static void setQuality(Context context, a_2 quality) {
        context.getSharedPreferences("quality_setting", Context.MODE_PRIVATE).edit()
                .putString("quality", quality.name()).apply();
    }
}
