package com.galsaza.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/** Hands a web page to the phone's browser. */
public class ActivityUtils {

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
