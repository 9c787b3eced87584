/*
 * Connects the phone to a given Wi-Fi network and reports onSuccess or onTimeout through
 * WifiSwitcherCallback. start makes a first connection attempt, then registers a receiver that
 * keeps the connected flag in step with network-state broadcasts. It then runs a timer that checks
 * every 3 seconds for up to 45 seconds. When the flag is set and the current SSID equals the
 * requested one, the timer unregisters the receiver, stops and calls onSuccess; on the wrong
 * network it tries to connect again.
 */
package com.galsaza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.galsaza.app.WAApplication;
import com.wiimusoftapsdklibrary.WifiScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSwitcher {
    
    /**
     * Both methods are called on the timer's thread, not the main thread.
     */
    public static interface WifiSwitcherCallback {
        void onSuccess();
        void onTimeout();
    }

    private final String tag = "WiFiSwitcher";
    private WifiSwitcherCallback listener;
    private Context context;
    private String ssid;
    private String password;
    /**
     * Set and cleared by the receiver, read by the timer task.
     */
    private boolean connected = false;
    private WifiManager wifiManager;
    
    public WifiSwitcher(final Context context,
            final String ssid, final String password,
            final WifiSwitcherCallback listener) {
        this.context = context;
        this.ssid = ssid;
        this.password = password;
        this.listener = listener;
        this.wifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
    }
    
    /**
     * The receiver is registered before the timer starts because the timer's exit paths unregister
     * it.
     */
    public void start() {
        connectWiFi();
        registerReceiver(context);
        startTimer();
    }

    private void connectWiFi() {
        // Reuses a saved configuration from WifiScanner.getConfiguration when there is one;
        // otherwise builds and adds one from the matching scan result, its security type and the
        // stored password. If the network is neither saved nor scanned, nothing is attempted.
        WifiConfigManager configManager = new WifiConfigManager(context);
        WifiConfiguration wconfig = WifiScanner.getConfiguration(context,
                ssid);
        if (wconfig == null) {
            Log.i("DIRECT_LINK", "WiFiSwitcher connectWiFi--- wconfig == null");
            ScanResult scanResult = findScanResult(ssid);
            if (scanResult != null) {
                Log.i("DIRECT_LINK", "WiFiSwitcher connectWiFi--- scanResult != null");
                int type = WifiScanner.getSecurityType(scanResult);
                // The scanned SSID is used because findScanResult matched it only after
                // normalizeSsid.
                wconfig = configManager.createConfiguration(scanResult.SSID, password, type);
                configManager.addNetwork(wconfig);
            } else {
                Log.i("DIRECT_LINK", "WiFiSwitcher connectWiFi--- scanResult == null");
            }
        } else {
            Log.i("DIRECT_LINK", "WiFiSwitcher connectWiFi--- wconfig != null");
            configManager.connectNetwork(wconfig);
        }

    }

    /**
     * 45,000 ms from the moment startTimer runs.
     */
    private final static int TIMEOUT = 45 * 1000;

    private void startTimer() {
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        // First check at once, then one every 3000 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Past the limit, the receiver is unregistered and the timer cancelled before
                // onTimeout is called.
                if (System.currentTimeMillis() - startTime > TIMEOUT) {
                    unregisterReceiver(context);
                    timer.cancel();
                    Log.i("DIRECT_LINK", "WiFiSwitcher startTimer--- wifi connect timeout!");
                    if (listener != null) {
                        listener.onTimeout();
                        return;
                    }
                }
                
                // While connected is false a tick does nothing, and the timer waits for a
                // broadcast or the limit.
                if (connected) {
                    Log.i("DIRECT_LINK", "WiFiSwitcher startTimer--- wifi is connected");
                    WifiManager wifiManager = (WifiManager) context
                            .getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        // Quotes are removed, so "Home" becomes Home, and the result is compared
                        // exactly with ssid.
                        String strCurSSID = wifiManager
                                .getConnectionInfo()
                                .getSSID()
                                .replaceAll("\"", "");
                        Log.i("DIRECT_LINK", "WiFiSwitcher startTimer--- want to connect to [" + ssid
                                + "] current wifi is [" + strCurSSID + "]");
                        if (ssid.equals(strCurSSID)) {
                            unregisterReceiver(context);
                            timer.cancel();
                            Log.i("DIRECT_LINK", "WiFiSwitcher startTimer--- wifi connect successfully");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Log.i("DIRECT_LINK", "WiFiSwitcher startTimer--- not connected to correct wifi, go on...");
                            // On a different network the connection attempt is repeated each tick
                            // until the names match or time runs out.
                            connectWiFi();
                        }
                    }
                }
            }
        }, 0, 3000);
    }
    
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }
    
    /**
     * Android throws IllegalArgumentException if the receiver is not registered at this point.
     */
    private void unregisterReceiver(Context context) {
        context.unregisterReceiver(receiver);
    }
    
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Enable states are read and every case is empty.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        0);
                switch (wifistate) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        break;

                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        break;
                }
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != parcelableExtra) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                    NetworkInfo.State state = networkInfo.getState();

                    // Other states such as CONNECTING leave connected unchanged.
                    if (state == NetworkInfo.State.CONNECTED) {
                        Log.i("DIRECT_LINK", "WiFiSwitcher BroadcastReceiver WIFI CONNECTED");
                        connected = true;
                    } else if (state == NetworkInfo.State.DISCONNECTED) {
                        connected = false;
                        Log.i("DIRECT_LINK", "WiFiSwitcher BroadcastReceiver WIFI DISCONNECTED");
                    }
                }
            }
        }
    };

    private ScanResult findScanResult(String name) {
        // Uses whatever results the system holds just after requesting a scan, returning the first
        // whose normalizeSsid form equals that of name, or null.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null) {
            return null;
        }

        for (ScanResult result : results) {
            if (WAApplication.normalizeSsid(result.SSID).
                    equals(WAApplication.normalizeSsid(name))) {
                return result;
            }
        }

        return null;
    }
    
}
