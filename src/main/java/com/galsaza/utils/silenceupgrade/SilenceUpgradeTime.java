/*
 * Converts the silent-upgrade window between the phone's local clock and UTC and sends it through
 * SilenceUpdateApi. setSilentUpgradeWindow turns both ends into UTC with localToUtc before the
 * request. clearSilentUpgradeWindow sends an empty time instead of a range. utcToLocal turns a UTC
 * "HH:mm" back into local text for display.
 */
package com.galsaza.utils.silenceupgrade;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.galsaza.firmware.update.SilenceUpdateApi;
import com.galsaza.view.alarm.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 静默升级时间范围设置
 */

public class SilenceUpgradeTime {

    public static void setSilentUpgradeWindow(final String deviceId, String startTime, String endTime, AsyncHttpResponseHandler listener) {
        Log.i("EXAMPLE-UI", "开始设置静默升级");

        String utcStart = localToUtc(startTime);
        String utcEnd = localToUtc(endTime);
        SilenceUpdateApi.setSilenceTimeRange(deviceId, utcStart, utcEnd, listener);
    }

    public static void clearSilentUpgradeWindow(final String deviceId, AsyncHttpResponseHandler listener) {
        Log.i("EXAMPLE-UI", "取消静默升级");
        SilenceUpdateApi.setSilenceTime(deviceId, "", listener);
    }

    private static String localToUtc(String time) {
        TimeZone gmtTime = TimeZone.getTimeZone("UTC+0");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        simpleDateFormat.setTimeZone(gmtTime);

        String gmtTimeStr = simpleDateFormat.format(new Date());

        String[] ss = gmtTimeStr.split(":");
        Date sysTime = new Date(System.currentTimeMillis());

        // The UTC offset comes from reading the UTC clock and the local clock now. For example, at
        // UTC+8 with local 10:30 and UTC 02:30, hDelta is -8 and mDelta is 0.
        int hDelta = Integer.parseInt(ss[0]) - sysTime.getHours();
        int mDelta = Integer.parseInt(ss[1]) - sysTime.getMinutes();

        // The time must hold a colon. Otherwise arr[1] is out of bounds, and non-digit parts make
        // parseInt throw.
        String[] arr = time.split(":");
        int gmtH = Integer.parseInt(arr[0]) + hDelta;
        int gmtM = Integer.parseInt(arr[1]) + mDelta;
        // Minutes leave 0-59 only in zones with a minute offset. At UTC+5:30, mDelta is +30 and
        // hDelta is -6, so 08:45 gives 2:75, which is carried here to 3:15.
        if (gmtM > 59) {
            gmtM -= 60;
            gmtH++;
        } else if (gmtM < 0) {
            gmtM += 60;
            gmtH--;
        }

        // Wraps the hour into 0-23. At UTC+8, 07:15 gives an hour of -1, which becomes 23.
        if (gmtH > 23) {
            gmtH -= 24;
        } else if (gmtH < 0) {
            gmtH += 24;
        }

        // There is no zero padding, so 3 and 5 give "3:5".
        return gmtH + ":" + gmtM;
    }

    /**
     * UTC0时间转成本地时间
     */
    public static String utcToLocal(String time) {
        // A null or empty time returns "" without any parsing.
        if (StringUtils.isEmpty(time)) {
            return "";
        }

        TimeZone gmtTime = TimeZone.getTimeZone("UTC+0");
        TimeZone localTimeZone = TimeZone.getDefault();

        SimpleDateFormat utcFormat = new SimpleDateFormat("HH:mm");
        utcFormat.setTimeZone(gmtTime);

        SimpleDateFormat localFormat = new SimpleDateFormat("HH:mm");
        localFormat.setTimeZone(localTimeZone);

        Date startTimeDate = null;
        try {
            startTimeDate = utcFormat.parse(time);
            if (localTimeZone.inDaylightTime(new Date())) {
                int h = startTimeDate.getHours();
                if (++h > 24) {
                    h -= 24;
                }
                startTimeDate = localFormat.parse(h + ":" + startTimeDate.getMinutes());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String localTime = localFormat.format(startTimeDate);
        // A result of midnight is shown as "24:00".
        if (localTime.equals("00:00")) {
            localTime = "24:00";
        }

        return localTime;
    }
}
