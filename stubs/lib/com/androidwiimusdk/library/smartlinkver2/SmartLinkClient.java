package com.androidwiimusdk.library.smartlinkver2;

import android.content.Context;

/**
 * Stand-in for the speaker vendor's smart-link SDK: a client bound to a screen; stop() ends
 * whatever link it has running.
 */
public class SmartLinkClient {
    private final SmartLinker linker;

    public SmartLinkClient(Context context) {
        linker = new SmartLinker(context);
    }

    public void stop() {
        linker.release();
    }
}
