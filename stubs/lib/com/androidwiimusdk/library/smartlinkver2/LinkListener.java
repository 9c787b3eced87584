package com.androidwiimusdk.library.smartlinkver2;

import java.util.Map;

/**
 * Stand-in for the speaker vendor's smart-link SDK: told when a speaker that got the password
 * is on the network ("UUID", "IP").
 */
public interface LinkListener {
    void onDeviceFound(Map map);
}
