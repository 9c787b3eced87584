package com.galsaza.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.galsaza.model.DeviceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * Firmware upgrade with the app: the phone serves firmware files from a folder over HTTP on the
 * local network while a speaker upgrades.
 */
public class FirmwareUpdateWithApp {

    /**
     * State shared by the upgrade screens and the device list.
     */
    public static class FirmwareUpdateConfig {
        /** an upgrade is under way; the device list does not open the add-speaker screen meanwhile */
        public static volatile boolean isUpdating = false;
        /** the upgrade was asked for from the forced-upgrade prompt */
        public static volatile boolean forceUpgrade = false;
    }

    /**
     * Marks a speaker's upgrade as started; the upgrade screen opened next runs it.
     */
    public static class FirmwareUpdater2 {
        public static DeviceInfo device;

        public static void startUpgrade(DeviceInfo dev) {
            device = dev;
            FirmwareUpdateConfig.isUpdating = true;
        }
    }

    /**
     * A small HTTP server that answers GET /name with the file of that name in its folder.
     */
    public static class FirmwareServer {
        private final ServerSocket serverSocket;
        private final File folder;

        public FirmwareServer(int port, File folder) throws IOException {
            this.folder = folder;
            this.serverSocket = new ServerSocket(port);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!serverSocket.isClosed()) {
                        try {
                            serve(serverSocket.accept());
                        } catch (IOException e) {
                            // closed by stop()
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        private void serve(Socket socket) {
            try {
                InputStream in = socket.getInputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) != -1 && c != '\n') {
                    line.append((char) c);
                }
                String[] parts = line.toString().trim().split(" ");
                OutputStream out = socket.getOutputStream();
                File file = parts.length > 1 ? new File(folder, URLDecoder.decode(parts[1], "utf-8")) : null;
                if (file != null && file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath())) {
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
                            + file.length() + "\r\n\r\n").getBytes());
                    FileInputStream fin = new FileInputStream(file);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = fin.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    fin.close();
                } else {
                    out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }

        public void stop() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same local firmware server, under the name the older upgrade screen uses.
     */
    public static class FirmwareUpdater extends FirmwareServer {
        public FirmwareUpdater(int port, File folder) throws IOException {
            super(port, folder);
        }
    }

    public static class FirmwareUtils {
        /**
         * The phone's address on the Wi-Fi network, e.g. "192.168.1.20".
         */
        public static String getHostAddress(Context context) {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifi.getConnectionInfo().getIpAddress();
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        }
    }
}
