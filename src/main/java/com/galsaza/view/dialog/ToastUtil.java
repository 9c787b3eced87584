package com.galsaza.view.dialog;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galsaza.app.WAApplication;

/**
 * Shows a short message over whatever screen is up, from any thread.
 */
public class ToastUtil {

    public static void show(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WAApplication.instance, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
