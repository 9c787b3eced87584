package com.galsaza.api.prefs;

import android.content.Context;

import org.teleal.cling.support.c.a.e.CompressType;

/** The streaming quality the user chose (prefs "quality_setting"), high definition until one is chosen. */
public class QualityPreferences {

    public static CompressType getQuality(Context context) {
        String name = context.getSharedPreferences("quality_setting", Context.MODE_PRIVATE)
                .getString("quality", CompressType.HIGH_DEFINITION.name());
        return CompressType.valueOf(name);
    }

    public static void setQuality(Context context, CompressType quality) {
        context.getSharedPreferences("quality_setting", Context.MODE_PRIVATE).edit()
                .putString("quality", quality.name()).apply();
    }
}
