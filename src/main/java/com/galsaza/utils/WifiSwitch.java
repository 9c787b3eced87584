/*
 * Connects the phone to a given Wi-Fi network, then waits for a given device to appear online,
 * reporting the outcome through WifiSwitchCallback. start makes a first connection attempt,
 * registers a broadcast receiver and starts a timer that checks every 3 seconds. The receiver sets
 * the shared connected flag from network-state broadcasts. Once the timer sees the flag set and
 * the current SSID equal to the requested one, it unregisters the receiver and starts a second
 * timer polling DeviceManager2 every 2 seconds for the device id, each phase with its own
 * 45-second limit.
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
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.wiimusoftapsdklibrary.WifiScanner;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 连接wifi工具类
 * 主要是连接wifi, notice：
 *  1. 内部有超过时间限定
 *  2. 有设备wifi状态监听接口
 *
 */
public class WifiSwitch {
	
	/**
	* 连接wifi回调接口
	*/
    public static interface WifiSwitchCallback {
        /**
         * Called on a java.util.Timer thread, not the main thread.
         */
        void onTimeout();
        /**
         * Called on the device timer's thread after WAApplication.instance.currentDevice has been
         * set to the found device.
         */
        void onDeviceOnline(DeviceInfo deviceInfo);
    }

    private final String tag = "WiFiSwitch";
    private WifiSwitchCallback listener;
    private Context context;
    private String deviceId;
    private String ssid;
    private String password;
    /**
     * Written by the receiver on connected or disconnected broadcasts and read by the connection
     * timer task.
     */
    private boolean connected = false;
    private WifiManager wifiManager;

    /**
     * Only stores its arguments; nothing connects or registers until start is called.
     */
    public WifiSwitch(final Context context, final String deviceId,
                      final String ssid, final String password, final WifiSwitchCallback listener)
    {
        this.context = context;
        this.deviceId = deviceId;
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
        // A saved configuration from WifiScanner.getConfiguration is reused; otherwise a new one
        // is built from the matching scan result, its security type and the stored password. With
        // neither, this call does nothing, and it is repeated only from the timer when the phone
        // is connected to another network.
        WifiConfigManager configManager = new WifiConfigManager(context);
        WifiConfiguration wconfig = WifiScanner.getConfiguration(context,
                ssid);
        if (wconfig == null) {
            Log.i("DIRECT_LINK", "WiFiSwitch connectWiFi--- wconfig == null");
            ScanResult scanResult = findScanResult(ssid);
            if (scanResult != null) {
                Log.i("DIRECT_LINK", "WiFiSwitch connectWiFi---  scanResult != null");
                int type = WifiScanner.getSecurityType(scanResult);
                // Uses the SSID as scanned, since findScanResult matched it to the requested name
                // only after normalizeSsid.
                wconfig = configManager.createConfiguration(
                        scanResult.SSID, password, type);
                configManager.addNetwork(wconfig);
            } else {
                Log.i("DIRECT_LINK", "WiFiSwitch connectWiFi---  scanResult == null");
            }
        } else {
            Log.i("DIRECT_LINK", "WiFiSwitch connectWiFi--- wconfig != null");
            configManager.connectNetwork(wconfig);
        }

    }

    /**
     * 45,000 ms, measured separately for the connection phase and the device phase, so a full run
     * can last about 90 seconds.
     */
    private final static int TIMEOUT = 45 * 1000;

    private void startTimer() {
        // Runs at once and then every 3000 ms, so about 15 checks fit before the timeout branch
        // fires.
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	/**
            	 * 1.连接超过TIMEOUT 时间
            	 */
                if (System.currentTimeMillis() - startTime > TIMEOUT) {
                    // Unregisters and cancels before calling back, so no later tick or broadcast
                    // acts after the timeout is reported.
                    unregisterReceiver(context);
                    timer.cancel();
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    Log.i("DIRECT_LINK", "WiFiSwitch startTimer--- wifi connect timeout!");
                } else {
                	/**
                	 * 配置的wifi是否已经连接？
                	 */
                    if (connected) {
                        Log.i("DIRECT_LINK", "WiFiSwitch startTimer--- wifi is connected");
                        WifiManager wifiManager = (WifiManager) context
                                .getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            // Strips every double quote, so "Home" becomes Home, before an exact,
                            // case-sensitive comparison with ssid.
                            String strCurSSID = wifiManager
                                    .getConnectionInfo()
                                    .getSSID()
                                    .replaceAll("\"", "");
                            Log.i("DIRECT_LINK", "WiFiSwitch startTimer--- want to connect to " + ssid
                            		+ " current wifi is " + strCurSSID);
                            if (ssid.equals(strCurSSID)) {
                                Log.i("DIRECT_LINK", "WiFiSwitch startTimer--- wifi connect successfully");
                                // No callback is made here; the caller hears of success only
                                // through onDeviceOnline in the next phase.
                                unregisterReceiver(context);
                                timer.cancel();
                                /**
                                 * 启动设备连接定时器
                                 */
                                startDevTimer();
                            } else {
                                Log.i("DIRECT_LINK", "WiFiSwitch startTimer--- not connected to correct wifi, go on...");
                                // Connected but to the wrong network, so the connection attempt is
                                // repeated on each 3-second tick.
                                connectWiFi();
                            }
                        }
                    }
                }
            }
        }, 0, 3000);
    }
    
    private void startDevTimer() {
        // Polls at once and then every 2000 ms against its own 45-second limit; the receiver is
        // already unregistered, so connected plays no part here.
        final long startTime = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	/**
            	 * 1. 连接超时
            	 */
                if (System.currentTimeMillis() - startTime > TIMEOUT) {
                    timer.cancel();
                    if (listener != null) {
                        listener.onTimeout();
                    }
                    Log.i("DIRECT_LINK", "WiFiSwitch startDevTimer--- device online timeout");
                } else {
                	/**
                	 * 设备是否已经在线
                	 */
                	//根据 uuid 找到已经在线的设备信息
                    DeviceInfo deviceInfo = DeviceManager2.getInstance().findDevice(deviceId);
                    if(deviceInfo != null) {
                        timer.cancel();
                        Log.i("DIRECT_LINK", "WiFiSwitch startDevTimer--- device online success: " + deviceInfo.name);
                        WAApplication.instance.currentDevice = deviceInfo;
                        /**
                         * 已经在线的回调
                         */
                        if (listener != null) {
                            listener.onDeviceOnline(deviceInfo);
                        }
                        
                    }
                    else {
                    	Log.i("DIRECT_LINK", "WiFiSwitch startDevTimer--- device not online, go on...");
                    }
                }
            }
        }, 0, 2000);
    }

    /**
    * 注册wifi状态改变广播
    */
    private void registerReceiver(Context context) {
        // Listens for three actions, but only network-state broadcasts change connected.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }
    
    /**
     * 注销
     */
    private void unregisterReceiver(Context context) {
        // Android throws IllegalArgumentException for a receiver that is not registered, so this
        // must run at most once after registerReceiver.
        context.unregisterReceiver(receiver);
    }
    
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Each Wi-Fi enable state is matched but ignored.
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

                    // Only CONNECTED and DISCONNECTED change the flag; states such as CONNECTING
                    // leave it as it was.
                    if (state == NetworkInfo.State.CONNECTED) {
                        Log.i("DIRECT_LINK", "WiFiSwitch BroadcastReceiver WIFI CONNECTED");
                        connected = true;
                    } else if (state == NetworkInfo.State.DISCONNECTED) {
                        connected = false;
                        Log.i("DIRECT_LINK", "WiFiSwitch BroadcastReceiver WIFI DISCONNECTED");
                    }
                }
            }
        }
    };

    private ScanResult findScanResult(String name) {
        // Reads the results the system holds right after requesting a scan, which may come from an
        // earlier scan, and returns the first whose normalizeSsid form equals that of name, or
        // null.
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
