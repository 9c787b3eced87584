package org.applog;

import com.galsaza.utils.DebugLog;

/**
 * Tagged debug log of the playlist builders.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        DebugLog.log(tag, msg);
    }
}
