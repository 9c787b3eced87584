/*
 * Static Wi-Fi and device helpers for the setup pages: device UUID prefix checks, an HTTP command
 * to a speaker and a GPS check. Others report the phone's current network and whether it is a
 * speaker hotspot, filter scans and do small number conversions. The Wi-Fi and connectivity
 * helpers reach system services through WAApplication.instance, so they need that field set; the
 * rest work on their arguments alone.
 */
package com.galsaza.utils;

import android.content.Context;
import android.location.LocationManager;
import android.text.TextUtils;

import com.galsaza.model.DeviceInfo;

import java.util.List;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.galsaza.app.WAApplication;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WifiUtils {
    
    static com.loopj.android.http.SyncHttpClient httpClient = new com.loopj.android.http.SyncHttpClient();
    /**
     * Shared asynchronous client used by setHideSSID.
     */
    static com.loopj.android.http.AsyncHttpClient asyncRequester = new com.loopj.android.http.AsyncHttpClient();
    
    public static boolean hasDevicePrefix(String uuid) {
        // Case-sensitive prefix test against a fixed list; a null uuid throws
        // NullPointerException.
        return (uuid.startsWith("FF31F004")
                || uuid.startsWith("FF310018")
                || uuid.startsWith("FF310003")
                || uuid.startsWith("FF310011")
                || uuid.startsWith("FF310012")
                || uuid.startsWith("FF31F005")
                || uuid.startsWith("FF31A")
                || uuid.startsWith("FF28A"));
    }
    
    public static void setHideSSID(String ip, String switchOn, com.loopj.android.http.AsyncHttpResponseHandler handler) {
        // ip and switchOn are inserted into the URL unescaped; the request is sent asynchronously
        // and its reply goes to handler.
        String url = String.format("http://%s/httpapi.asp?command=setHideSSID:%s", ip, switchOn);
        asyncRequester.get(url, handler);
    }
    
    public static boolean isCustomProject(DeviceInfo device) {
        // False for a null device or status; TextUtils.equals also handles a null modelId.
        return (device != null
                && device.status != null
                && TextUtils.equals(device.status.modelId, "Creative_Nova"));
    }
    
    public static boolean isGpsEnabled(Context context){
    	LocationManager locManager = (LocationManager)context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
            // Returns true whenever it cannot tell (no location service, no provider list or no
            // GPS provider); false only when the GPS provider exists and is off.
            if (locManager == null) {
                return true;
            }
            
            List<String> providers = locManager.getAllProviders();
            if (providers == null) {
                return true;
            }
            
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                return locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            
            return true;
    }

    /*
     * The phone's Wi-Fi as the setup pages see it: the network it is on, whether that is a speaker's
     * own hotspot, and the scan filtered to speaker hotspots.
     */
    /** Hotspot names a speaker in setup mode broadcasts (Creative_Nova_xxxx, Creative_Omni_xxxx). */
    private static final String[] SPEAKER_HOTSPOTS = {"Creative_Nova_", "Creative_Omni_"};

    public static WifiManager getWifiManager() {
        // Goes through the application context of WAApplication.instance, so it throws
        // NullPointerException while that field is null.
        return (WifiManager) WAApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiInfo getConnectionInfo() {
        WifiManager wifi = getWifiManager();
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    public static WifiInfo getWifiInfo() {
        return getConnectionInfo();
    }

    public static boolean isWifiEnabled() {
        WifiManager wifi = getWifiManager();
        return wifi != null && wifi.isWifiEnabled();
    }

    /** The name of the network the phone is on, without quotes; "" when it is on none. */
    public static String getCurrentSsid() {
        // Wi-Fi off, no connection info and UNKNOWN_SSID all give the empty result; a quoted name
        // such as "Home" becomes Home.
        WifiInfo info = isWifiEnabled() ? getConnectionInfo() : null;
        String ssid = info == null ? null : formatSsid(info.getSSID());
        return ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid) ? "" : ssid;
    }

    public static boolean isWifiConnected() {
        // Decided from the SSID alone, so it says nothing about whether that network reaches the
        // internet.
        return getCurrentSsid().length() > 0;
    }

    public static boolean isWifiDisconnected() {
        return !isWifiConnected();
    }

    /** Whether the phone is on a speaker's own hotspot. */
    public static boolean isWiimuWifi() {
        // For example Creative_Nova_1A2B is a hotspot, while Creative_Nova without the trailing
        // underscore is not.
        return isSpeakerHotspot(getCurrentSsid());
    }

    /**
     * isDeviceApConnected and isConnectedToDeviceAp give the same answer as isWiimuWifi.
     */
    public static boolean isDeviceApConnected() {
        return isWiimuWifi();
    }

    public static boolean isConnectedToDeviceAp() {
        return isWiimuWifi();
    }

    private static boolean isSpeakerHotspot(String ssid) {
        for (String prefix : SPEAKER_HOTSPOTS) {
            // Case-sensitive; a null name never matches.
            if (ssid != null && ssid.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** The network name without the double quotes Android puts around it. */
    public static String formatSsid(String ssid) {
        // The length check stops a single quote character from counting as both the opening and
        // closing quote; null and unquoted names come back unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Both this and trimSsid only delegate to formatSsid.
     */
    public static String getDisplaySsid(String ssid) {
        return formatSsid(ssid);
    }

    public static String trimSsid(String ssid) {
        return formatSsid(ssid);
    }

    /**
     * The scan results whose name starts with prefix (a speaker hotspot when prefix is null),
     * each name once.
     */
    public static List<ScanResult> filterScanResults(List<ScanResult> results, String prefix) {
        // Matches on the unquoted name and keeps only the first result for each name, in input
        // order, because seen.add returns false for a repeat. Two entries named Creative_Omni_01
        // give one, and a null list throws NullPointerException.
        List<ScanResult> list = new ArrayList<ScanResult>();
        Set<String> seen = new HashSet<String>();
        for (ScanResult result : results) {
            String ssid = formatSsid(result.SSID);
            boolean match = prefix == null ? isSpeakerHotspot(ssid) : ssid != null && ssid.startsWith(prefix);
            if (match && seen.add(ssid)) {
                list.add(result);
            }
        }
        return list;
    }

    public static boolean isNetworkAvailable() {
        // Counts any connected active network, mobile data included, not only Wi-Fi.
        ConnectivityManager cm = (ConnectivityManager) WAApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The number in text, 0 when it is not one. */
    public static int toInt(String text) {
        try {
            // Trims first, so " 42 " gives 42; null, "4.2" and values beyond int range such as
            // 3000000000 all reach the catch and give 0.
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Signal strength in percent from an RSSI in dBm: -100 and below 0, -50 and above 100. */
    public static int rssiToPercent(int rssi) {
        // For example -70 dBm gives 2 * 30 = 60, and -30 dBm gives 140, clamped to 100.
        return Math.max(0, Math.min(100, 2 * (rssi + 100)));
    }
}
