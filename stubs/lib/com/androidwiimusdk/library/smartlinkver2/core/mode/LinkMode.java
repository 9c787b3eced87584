package com.androidwiimusdk.library.smartlinkver2.core.mode;

/**
 * Stand-in for the speaker vendor's smart-link SDK: how the password is broadcast.
 */
public enum LinkMode {
    MAINMUZO, ALIBABA
}
