package com.androidwiimusdk.library.smartlinkver2;

import android.content.Context;

/**
 * Stand-in for the speaker vendor's smart-link SDK, under the shrunk name the app uses: the link
 * service a password page holds; b() stops it.
 */
public class a_2 {
    private final SmartLinker linker;

    public a_2(Context context) {
        linker = new SmartLinker(context);
    }

    public void b() {
        linker.release();
    }
}
