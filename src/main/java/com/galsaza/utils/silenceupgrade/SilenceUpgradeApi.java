/*
 * Forwards silent-upgrade scheduling and cancellation for a device to SilenceUpgradeTime, passing
 * the HTTP response handler through.
 */
package com.galsaza.utils.silenceupgrade;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galsaza.view.alarm.util.StringUtils;

/**
 * 静默升级api类
 */
public class SilenceUpgradeApi {

    /**
     * 安排静默升级
     * @param timeRange 格式  23:00-6:00
     */
    public static void scheduleSilentUpgrade(final String deviceId, String timeRange, AsyncHttpResponseHandler listener) {
        // An empty device id or time range returns without calling SilenceUpgradeTime, so the
        // listener is never invoked.
        if (StringUtils.isEmpty(deviceId) || StringUtils.isEmpty(timeRange)) {
            return;
        }

        // "23:00-6:00" splits into start "23:00" and end "6:00".
        String[] split = timeRange.split("-");
        SilenceUpgradeTime.setSilentUpgradeWindow(deviceId, split[0], split[1], listener);
    }

    /**
     * 取消静默升级
     */
    public static void cancelSilentUpgrade(final String deviceId, AsyncHttpResponseHandler listener) {
        SilenceUpgradeTime.clearSilentUpgradeWindow(deviceId, listener);
    }
}
