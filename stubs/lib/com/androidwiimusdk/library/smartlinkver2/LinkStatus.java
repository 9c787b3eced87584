package com.androidwiimusdk.library.smartlinkver2;

/**
 * Stand-in for the speaker vendor's smart-link SDK (not published anywhere we can fetch):
 * the state a linking speaker reports.
 */
public enum LinkStatus {
    DEVICE_ON_LINE
}
