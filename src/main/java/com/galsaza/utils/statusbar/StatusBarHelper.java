package com.galsaza.utils.statusbar;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.WindowManager;

/**
 * The status bar of an activity's window: its size, for pages that lay out under it, and its
 * colours.
 */
public class StatusBarHelper {

    /** Where the bar sits and how tall it is. */
    public static class StatusBarInfo {
        private final int height;
        private final int mode;

        StatusBarInfo(int height, int mode) {
            this.height = height;
            this.mode = mode;
        }

        public int getHeight() {
            return height;
        }

        /** The bar is always at the top of the screen (0). */
        public int getPosition() {
            return 0;
        }

        /** 1 while the window draws under a translucent bar, else 0. */
        public int getMode() {
            return mode;
        }
    }

    public class Config {
        public int getTopInset(boolean withActionBar) {
            return getInfo().getHeight();
        }
    }

    private final Activity activity;

    public StatusBarHelper(Activity activity) {
        this.activity = activity;
    }

    public StatusBarInfo getInfo() {
        Resources res = activity.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        int flags = activity.getWindow().getAttributes().flags;
        return new StatusBarInfo(id > 0 ? res.getDimensionPixelSize(id) : 0,
                (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0 ? 1 : 0);
    }

    public StatusBarInfo getStatusBarInfo() {
        return getInfo();
    }

    public Config getConfig() {
        return new Config();
    }

    public void setStatusBarEnabled(boolean enabled) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, enabled);
    }

    public void setNavigationBarEnabled(boolean enabled) {
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, enabled);
    }

    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public void setNavigationBarColor(int color) {
        if (Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }

    private void setWindowFlag(int flag, boolean on) {
        if (on) {
            activity.getWindow().addFlags(flag);
        } else {
            activity.getWindow().clearFlags(flag);
        }
    }
}
