package com.galsaza.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;

/**
 * The phone's addresses on the Wi-Fi (its own, and the gateway's: the speaker's while the phone
 * is on a speaker's hotspot) and the app's storage folders.
 */
public class AppPathUtils {

    /** The phone's IPv4 address on the Wi-Fi; 127.0.0.1 when the Wi-Fi reports none. */
    public static String getLocalIp(Context context) {
        int ip = 0;
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            ip = info == null ? 0 : info.getIpAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ip == 0 ? "127.0.0.1" : intToIp(ip);
    }

    public static String getIpAddress(Context context) { return getLocalIp(context); }
    public static String getLocalIpAddress(Context context) { return getLocalIp(context); }
    public static String getHost(Context context) { return getLocalIp(context); }
    /** Where the phone's own tracks are served from, for tracks put in a speaker's queue. */
    public static String getCloudDir(Context context) { return getLocalIp(context); }
    public static String getDisplayPath(Context context) { return getLocalIp(context); }

    /** The Wi-Fi gateway's address, or null when the phone has none. */
    public static String getGatewayAddress(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wm == null ? null : wm.getDhcpInfo();
            if (dhcp == null || dhcp.gateway == 0) {
                return null;
            }
            return intToIp(dhcp.gateway);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAppPath(Context context) { return getGatewayAddress(context); }

    /** The app's own files folder, or null when there is no storage. */
    public static String getPath(Context context) {
        File dir = context.getFilesDir();
        return dir == null ? null : dir.getAbsolutePath();
    }

    private static String intToIp(int ip) {
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }
}
