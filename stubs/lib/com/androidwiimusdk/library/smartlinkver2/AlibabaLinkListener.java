package com.androidwiimusdk.library.smartlinkver2;

import java.util.Map;

/**
 * Stand-in for the speaker vendor's smart-link SDK: the listener of the ALIBABA link mode.
 */
public interface AlibabaLinkListener {
    void onMessage(String message);

    void onDeviceInfo(Map map);
}
