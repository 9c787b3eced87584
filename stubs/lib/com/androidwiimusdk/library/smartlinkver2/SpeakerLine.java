package com.androidwiimusdk.library.smartlinkver2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the radio side of the speaker vendor's smart-link SDK. The real SDK encodes the
 * router's name and password into Wi-Fi frames that a speaker in setup mode picks up; here they
 * go to the speaker at the address the system property "setup.speaker.host" (host:port) names,
 * as the same httpapi command the app's own setup pages send.
 */
final class SpeakerLine {
    static final String HOST_PROPERTY = "setup.speaker.host";

    static String host() {
        return System.getProperty(HOST_PROPERTY);
    }

    static String hex(String text) {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /** Sends one httpapi command; the reply text, or null when the speaker cannot be reached. */
    static String command(String host, String command) {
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

    static String joinCommand(String ssid, String password) {
        return "wlanConnectApEx:ssid=" + hex(ssid) + ":ch=0:auth=AUTO:encry=AUTO:pwd=" + hex(password) + ":chext=1";
    }

    /** The getStatusEx field of the reply, or null. */
    static String field(String statusJson, String name) {
        try {
            org.json.JSONObject json = new org.json.JSONObject(statusJson);
            return json.has(name) ? json.getString(name) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
