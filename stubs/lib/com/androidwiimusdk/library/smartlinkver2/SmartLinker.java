/*
 * Hands the phone's network name and the password to the speaker, then polls it off the calling
 * thread: sendPassword returns at once, and the new thread asks for getStatusEx about once a
 * second until the hex essid matches or the minute runs out. stopSending ends that loop by its
 * next check. release also clears both listeners, so a match found later is reported to nobody.
 */
package com.androidwiimusdk.library.smartlinkver2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.androidwiimusdk.library.smartlinkver2.core.mode.LinkMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the speaker vendor's smart-link SDK. sendPassword hands the phone's current
 * network name and the password to the speaker in setup mode (see SpeakerLine), then waits until
 * the speaker reports that network as its own and tells the listener its "UUID" and "IP".
 */
public class SmartLinker {
    private static final long WAIT_MILLIS = 60 * 1000;

    private final Context context;
    private LinkMode mode = LinkMode.MAINMUZO;
    private LinkListener linkListener;
    private AlibabaLinkListener alibabaListener;
    private volatile boolean sending = false;

    public SmartLinker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMode(LinkMode mode) {
        this.mode = mode;
    }

    public void setLinkListener(LinkListener listener) {
        this.linkListener = listener;
    }

    public void setAlibabaListener(AlibabaLinkListener listener) {
        this.alibabaListener = listener;
    }

    public void sendPassword(final String password) {
        if (!SmartLinkSwitch.isEnabled()) {
            return;
        }
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        final String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        final String host = SpeakerLine.host();
        if (host == null) {
            return;
        }
        sending = true;
        new Thread() {
            @Override
            public void run() {
                SpeakerLine.command(host, SpeakerLine.joinCommand(ssid, password == null ? "" : password));
                long start = System.currentTimeMillis();
                while (sending && System.currentTimeMillis() - start < WAIT_MILLIS) {
                    String status = SpeakerLine.command(host, "getStatusEx");
                    String essid = status == null ? null : SpeakerLine.field(status, "essid");
                    if (essid != null && essid.equalsIgnoreCase(SpeakerLine.hex(ssid))) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("UUID", SpeakerLine.field(status, "uuid"));
                        map.put("IP", host);
                        sending = false;
                        if (mode == LinkMode.ALIBABA) {
                            if (alibabaListener != null) {
                                alibabaListener.onDeviceInfo(map);
                            }
                        } else if (linkListener != null) {
                            linkListener.onDeviceFound(map);
                        }
                        return;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    public void stopSending() {
        sending = false;
    }

    public void stopReceiving() {
        linkListener = null;
        alibabaListener = null;
    }

    public void stop() {
        stopSending();
    }

    public void release() {
        stopSending();
        stopReceiving();
    }
}
