package com.androidwiimusdk.library.smartlinkver2;

/**
 * Stand-in for the speaker vendor's smart-link SDK: the global on/off switch of password
 * broadcasting; SmartLinker sends nothing while it is off.
 */
public class SmartLinkSwitch {
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
