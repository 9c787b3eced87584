/*
 * Provisions a speaker inside bindSsid on the calling thread, so that call blocks for up to about
 * a minute of polling, plus the request timeouts. Every result reaches the callback on that same
 * thread. setTargetNetwork must come first, or the call fails at once. joinHotspot does not wait
 * for the hotspot connection before the first command. onSuccess is only ever given status 1 here.
 */
package com.wiimusoftapsdklibrary;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the speaker vendor's soft-AP SDK. bindSsid joins the target speaker hotspot
 * through WifiManager, hands the router's name and password to the speaker (at the address the
 * system property "setup.speaker.host" names, host:port) with the httpapi command wlanConnectApEx,
 * and waits until the speaker reports that router: onSuccess(1, speaker name); a wrong password
 * (PAIRFAIL), an unreachable speaker or a timeout give onFailure(reason).
 */
public class WifiProvisioner {
    static final String HOST_PROPERTY = "setup.speaker.host";
    private static final long WAIT_MILLIS = 60 * 1000;

    private final Context context;
    private String ssidPrefix = "";
    private ProvisionCallback callback;
    private ScanResult target;

    public WifiProvisioner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setSsidPrefix(String prefix) {
        ssidPrefix = prefix == null ? "" : prefix;
    }

    public void setProvisionCallback(ProvisionCallback callback) {
        this.callback = callback;
    }

    public void setTargetNetwork(ScanResult target) {
        this.target = target;
    }

    public void bindSsid(String ssid, String password) {
        ProvisionCallback cb = callback;
        if (target == null || !target.SSID.contains(ssidPrefix)) {
            fail(cb, "no speaker hotspot chosen");
            return;
        }
        joinHotspot(target);
        String host = System.getProperty(HOST_PROPERTY);
        if (host == null) {
            fail(cb, "speaker not reachable");
            return;
        }
        String pwd = password == null ? "" : password;
        if (command(host, "wlanConnectApEx:ssid=" + hex(ssid) + ":ch=0:auth=AUTO:encry=AUTO:pwd=" + hex(pwd) + ":chext=1") == null) {
            fail(cb, "speaker not reachable");
            return;
        }
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < WAIT_MILLIS) {
            String state = command(host, "wlanGetConnectState");
            if (state != null && state.trim().equals("PAIRFAIL")) {
                fail(cb, "PAIRFAIL");
                return;
            }
            String status = command(host, "getStatusEx");
            if (state != null && state.trim().equals("OK") && status != null) {
                if (cb != null) {
                    cb.onSuccess(1, field(status, "DeviceName"));
                }
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail(cb, "timeout");
    }

    private static void fail(ProvisionCallback cb, String reason) {
        if (cb != null) {
            cb.onFailure(reason);
        }
    }

    private void joinHotspot(ScanResult hotspot) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        WifiConfiguration config = WifiScanner.findConfiguration(context, hotspot.SSID);
        if (config == null) {
            config = new WifiConfiguration();
            config.SSID = "\"" + hotspot.SSID + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.networkId = wifi.addNetwork(config);
        }
        wifi.enableNetwork(config.networkId, true);
        wifi.reconnect();
    }

    private static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String field(String json, String name) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            return o.has(name) ? o.getString(name) : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String command(String host, String command) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://" + host + "/httpapi.asp?command=" + command).openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
