package com.galsaza.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceInfo;

import java.util.List;

/**
 * Waits for the phone to be on a speaker's Wi-Fi (or a router's), checking once a second for up
 * to {@link #TIMEOUT_MS}; with auto-connect on it first asks the phone to join a network it
 * already knows by that name.
 */
public class NetworkHelper {

    public static final long TIMEOUT_MS = 45000;
    private static final long POLL_MS = 1000;

    public interface WifiStateListener {
        void onTimeout(DeviceInfo device);
        void onConnected(DeviceInfo device);
        void onFailed(DeviceInfo device);
    }

    public interface NetworkCallback {
        void onFailed(DeviceInfo device);
        void onConnected(DeviceInfo device);
        void onRejected(DeviceInfo device);
    }

    public interface ConnectListener extends NetworkCallback {
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean autoConnect = true;
    private WifiStateListener listener;
    private NetworkCallback callback;
    private long deadline;

    public NetworkHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setConnectEnabled(boolean enabled) {
        setAutoConnect(enabled);
    }

    public void setListener(WifiStateListener listener) {
        this.listener = listener;
    }

    public void setCallback(NetworkCallback callback) {
        this.callback = callback;
    }

    /** The phone's current Wi-Fi name, without quotes, or "". */
    public static String currentSsid(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            return info == null ? "" : ByteUtils.normalizeSsid(info.getSSID());
        } catch (Exception e) {
            return "";
        }
    }

    /** The phone is on the Wi-Fi named ssid. */
    public static boolean isWifiConnected(Context context, String ssid) {
        return ssid != null && ssid.length() > 0 && ssid.equals(currentSsid(context));
    }

    public static boolean isConnectedTo(Context context, String ssid) {
        return isWifiConnected(context, ssid);
    }

    private static String targetSsid(DeviceInfo device) {
        if (device.ssid != null && device.ssid.length() > 0) {
            return device.ssid;
        }
        return device.name;
    }

    /**
     * Asks the phone to join a network it knows by that name: true when the request was taken,
     * false when refused, null when the phone knows no such network.
     */
    private Boolean join(String ssid) {
        try {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            List<WifiConfiguration> configs = wm.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration c : configs) {
                    if (c.SSID != null && ByteUtils.normalizeSsid(c.SSID).equals(ssid)) {
                        boolean ok = wm.enableNetwork(c.networkId, true);
                        wm.reconnect();
                        return ok;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Reports to the listener when the phone is on the device's network, or times out. */
    public void waitForNetwork(final DeviceInfo device) {
        handler.removeCallbacksAndMessages(null);
        final String ssid = targetSsid(device);
        if (autoConnect && !isWifiConnected(context, ssid) && Boolean.FALSE.equals(join(ssid))) {
            if (listener != null) {
                listener.onFailed(device);
            }
            return;
        }
        deadline = System.currentTimeMillis() + TIMEOUT_MS;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isWifiConnected(context, ssid)) {
                    if (listener != null) {
                        listener.onConnected(device);
                    }
                } else if (System.currentTimeMillis() >= deadline) {
                    if (listener != null) {
                        listener.onTimeout(device);
                    }
                } else {
                    handler.postDelayed(this, POLL_MS);
                }
            }
        });
    }

    /**
     * Brings the phone onto the device's network: onConnected once it is on it, onRejected when the
     * phone refuses to switch, onFailed when it is not on it in time.
     */
    public void connect(final DeviceInfo device) {
        handler.removeCallbacksAndMessages(null);
        final String ssid = targetSsid(device);
        if (autoConnect && !isWifiConnected(context, ssid) && Boolean.FALSE.equals(join(ssid))) {
            if (callback != null) {
                callback.onRejected(device);
            }
            return;
        }
        deadline = System.currentTimeMillis() + TIMEOUT_MS;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isWifiConnected(context, ssid)) {
                    if (callback != null) {
                        callback.onConnected(device);
                    }
                } else if (System.currentTimeMillis() >= deadline) {
                    if (callback != null) {
                        callback.onFailed(device);
                    }
                } else {
                    handler.postDelayed(this, POLL_MS);
                }
            }
        });
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
