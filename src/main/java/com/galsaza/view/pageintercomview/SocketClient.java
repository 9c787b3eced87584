package com.galsaza.view.pageintercomview;

import android.util.Log;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * One speaker's voice socket. connectState is 0 before a connect attempt, 1 once connected and -1
 * after a failed attempt; status holds the speaker's last answer (FREE, BUSY, NO MEMORY).
 * The port is the "voice.socket.port" setting.
 */
public class SocketClient {
    public String ip;
    public String name = "";
    public String deviceId = "";
    public boolean selected = false;
    public boolean enabled = true;
    public String status = "";
    public int connectState = 0;
    public Socket socket = null;

    public SocketClient(String ip) {
        this.ip = ip;
    }

    public void reset() {
        connectState = 0;
        status = "";
    }

    public void connect(int mode) {
        try {
            // the speaker's address without its http port (the voice socket has its own)
            String host = ip.contains(":") ? ip.substring(0, ip.indexOf(':')) : ip;
            Socket s = new Socket();
            s.connect(new InetSocketAddress(host, Integer.getInteger("voice.socket.port", 8819)), 3000);
            socket = s;
            connectState = 1;
        } catch (Exception e) {
            Log.i("AlexaRecord", "connect " + ip + " mode " + mode + ": " + e.getMessage());
            socket = null;
            connectState = -1;
        }
    }
}
