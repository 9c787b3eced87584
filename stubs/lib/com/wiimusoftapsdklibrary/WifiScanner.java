package com.wiimusoftapsdklibrary;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the speaker vendor's soft-AP SDK: the phone's Wi-Fi scan and saved networks,
 * read from Android's WifiManager.
 */
public class WifiScanner {

    /** Starts a scan, waits up to timeoutMillis for it, and returns the networks seen (never null). */
    public static List<ScanResult> scan(Context context, long timeoutMillis) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<ScanResult> results = null;
        if (wifi != null) {
            wifi.startScan();
            long end = System.currentTimeMillis() + timeoutMillis;
            results = wifi.getScanResults();
            while ((results == null || results.isEmpty()) && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
                results = wifi.getScanResults();
            }
        }
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    /** The saved network named ssid (quotes or not), or null. */
    public static WifiConfiguration findConfiguration(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifi == null ? null : wifi.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        String quoted = "\"" + formatSsid(ssid) + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    public static WifiConfiguration getConfiguration(Context context, String ssid) {
        return findConfiguration(context, ssid);
    }

    /** 0 open, 1 WEP, 2 WPA/WPA2 (PSK or EAP), from the scan's capabilities. */
    public static int getSecurityType(ScanResult result) {
        String caps = result == null || result.capabilities == null ? "" : result.capabilities;
        if (caps.contains("WEP")) {
            return 1;
        }
        if (caps.contains("PSK") || caps.contains("EAP") || caps.contains("SAE")) {
            return 2;
        }
        return 0;
    }

    /** The name without the double quotes Android puts around it. */
    public static String formatSsid(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
