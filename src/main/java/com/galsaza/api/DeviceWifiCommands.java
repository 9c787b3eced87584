/*
 * Builds Wi-Fi setup commands for a device and sends each one as a GET to httpapi.asp on a device
 * IP through StaticHttpClient.getWithTimeout. Each connect command packs ssid, channel, auth,
 * encryption and password fields into one colon-separated string. connectAp and getConnectState
 * pass results on to an optional caller handler. connectMasterAp and connectMultiroomAp only log
 * the outcome, so their callers get no result. Every logged URL has its pwd value replaced with
 * ***, while the request itself carries the real value.
 */
package com.galsaza.api;

import android.util.Log;

import com.galsaza.http.StaticHttpClient;
import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;
import com.galsaza.utils.ByteUtils;

import org.apache.http.Header;

public class DeviceWifiCommands {
    /**
     * 连接wifi AP
     */
    public static void connectAp(String ip, WifiNetwork ap, String ssid,
                                 final StringResponseHandler handler) {
        // Concatenation turns the numeric channel into text for the command.
        String ch = "" + ap.channel;
        String key;
        String encryImpl;
        String encrip;
        // For an open network the command always carries auth OPEN, encry NONE and an empty pwd.
        // ap.encryption must not be null, or equals throws a NullPointerException.
        if (ap.encryption.equals("NONE")) {
            encryImpl = "NONE";
            encrip = "OPEN";
            key = "";
        } else {
            key = ByteUtils.encode(ssid.getBytes());
            encryImpl = ap.encryption;
            encrip = ap.auth;
        }
        String command = "wlanConnectApEx:ssid=" + (ap.ssid) + ":ch=" + ch + ":auth="
                + encrip + ":encry=" + encryImpl + ":pwd=" + key + ":chext=" + "1";

        String url = "http://" + ip + "/httpapi.asp?command=" + command;
        Log.i("MUZO-UI", "connectAp wlanConnectAp:" + url.replace(":pwd=" + key + ":", ":pwd=***:"));
        // The wrapper handler calls super first and then forwards the failure or the reply text to
        // the caller's handler, if there is one.
        StaticHttpClient.getWithTimeout(8, url, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable e) {
                super.handleFailure(e);
                Log.i("MUZO-UI", "connectAp fail" + e.getCause());
                if (handler != null) {
                    handler.handleFailure(e);
                }
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", "connectAp success " + content);
                if (handler != null) {
                    handler.handleSuccessText(content);
                }
            }
        });
    }

    /**
     * Sends to device.ip the credentials held in the master's status, so both masterDevice.status
     * and its ssid and password must be non-null.
     */
    public static void connectMasterAp(final DeviceInfo device, DeviceInfo masterDevice) {
        String ip = device.ip;
        DeviceStatus status = masterDevice.status;
        String ssid = status.ssid;
        String channel = status.channel;
        // The encoded ssid is upper-cased here and the password is too, unlike in
        // connectMultiroomAp.
        String ssl = ByteUtils.encode(ssid.getBytes()).toUpperCase();
        String password = status.password;
        // The auth and encry pair depends only on whether the password is empty. For example, an
        // empty password gives OPEN and NONE, and any other password gives WPA2PSK and AES.
        String auth = password.length() != 0 ? "WPA2PSK" : "OPEN";
        String encry = password.length() != 0 ? "AES" : "NONE";
        String pwd = ByteUtils.encode(password.getBytes()).toUpperCase();
        // chext is 0 for this command and 1 in the other two connect commands.
        String command = "ConnectMasterAp:ssid=" + ssl + ":ch=" + channel + ":auth="
                + auth + ":encry=" + encry + ":pwd=" + pwd + ":chext=" + "0";

        String url = "http://" + ip + "/httpapi.asp?command=" + command;
        Log.i("MUZO-UI", "connect ConnectMasterAp:" + url.replace(":pwd=" + pwd + ":", ":pwd=***:"));
        StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable e) {
                super.handleFailure(e);
                Log.i("MUZO-UI", "ConnectMasterAp fail" + e.getCause());
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", "ConnectMasterAp success " + content);
            }
        });
    }


    public static void connectMultiroomAp(DeviceInfo newDevice, DeviceInfo huodeDevice,
                                          DeviceInfo masterDevice) {
        // The request goes to huodeDevice, and the command names newDevice's IP as the group
        // address. The credentials come from masterDevice.
        String ip = huodeDevice.ip;
        String groupIp = newDevice.ip;
        DeviceStatus status = masterDevice.status;
        String ssid = status.ssid;
        String channel = status.channel;
        // Neither the ssid nor the password is upper-cased after encoding here.
        String ssl = ByteUtils.encode(ssid.getBytes());
        String pwd = status.password;
        String auth = pwd.length() != 0 ? "WPA2PSK" : "OPEN";
        String encry = pwd.length() != 0 ? "AES" : "NONE";
        String password = ByteUtils.encode(pwd.getBytes());
        String command = "multiroom:ConnnectAP:" + groupIp + ":ConnectMasterAp:ssid=" + ssl
                + ":ch=" + channel + ":auth=" + auth + ":encry=" + encry + ":pwd="
                + password + ":chext=" + "1";
        String url = "http://" + ip + "/httpapi.asp?command=" + command;
        Log.i("MUZO-UI", "connect multiroom:ConnnectAP " + url.replace(":pwd=" + password + ":", ":pwd=***:"));
        StaticHttpClient.getWithTimeout(15, url, new StringResponseHandler() {
            @Override
            public void handleFailure(Throwable e) {
                super.handleFailure(e);
                Log.i("MUZO-UI", "connect multiroom:ConnnectAP fail" + e.getCause());
            }

            @Override
            public void handleSuccessText(String content) {
                super.handleSuccessText(content);
                Log.i("MUZO-UI", "connect multiroom:ConnnectAP success " + content);
            }
        });
    }

    public static void getConnectState(String ip, final StringResponseHandler handler) {

        // With a null ip nothing is sent, and the handler is never called.
        if (ip != null) {
            String hideUrl = String.format("http://%s/httpapi.asp?command=wlanGetConnectState",
                    ip);
            Log.i("MUZO-UI", "getConnectState url " + hideUrl);
            StaticHttpClient.getWithTimeout(15, hideUrl, new StringResponseHandler() {
                // Overrides the raw onFailure and onSuccess rather than the text callbacks, so the
                // caller receives the status code, headers and bytes unchanged.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes,
                                          Throwable error) {
                    super.onFailure(statusCode, headers, bytes, error);
                    Log.i("MUZO-UI", "getConnectState fail " + error.getMessage());
                    if (handler != null) {
                        handler.onFailure(statusCode, headers, bytes, error);
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    super.onSuccess(statusCode, headers, bytes);
                    // A null body is logged as an empty string and still forwarded as null.
                    Log.i("MUZO-UI", "getConnectState success " + (bytes == null ? "" : new String(bytes)));
                    if (handler != null) {
                        handler.onSuccess(statusCode, headers, bytes);
                    }
                }
            });
        }
    }
}
