package com.galsaza.utils.mcu;

import android.util.Log;

import com.serial.link.api.UartCallback;
import com.serial.link.api.UartSender;
import com.galsaza.utils.ByteUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One TCP link to a speaker's MCU pass-through. run() connects, then writes each queued command
 * as a frame until the link closes; a reader thread hands each reply frame to handleMessage. A frame is a 20-byte
 * header (type at 0, payload length at 4, 0 at 8, zeros to 19) followed by the payload.
 */
public class MCUDispatchThread extends Thread implements UartSender {

    private static final int PACKET_TYPE = 538482200;

    protected final String name;
    protected final String host;
    protected final int port;

    private final LinkedBlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private volatile boolean running = true;
    private volatile Socket socket;
    private UartCallback callback;

    public MCUDispatchThread(String name, String host, int port) {
        super("mcu-" + name);
        setDaemon(true);
        this.name = name;
        this.host = host;
        this.port = port;
    }

    public void setCallback(UartCallback callback) {
        this.callback = callback;
    }

    /**
     * Opens the socket and starts reading; the callback then hears that the link is up.
     */
    public void connect() {
        try {
            socket = new Socket(host, port);
        } catch (IOException e) {
            Log.w("mcucommand", "connect " + host + ":" + port + " failed", e);
            running = false;
            if (callback != null) {
                callback.onError(e, 0);
            }
            return;
        }
        final Socket s = socket;
        Thread reader = new Thread("mcu-read-" + name) {
            @Override
            public void run() {
                try {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] header = new byte[20];
                    while (running) {
                        in.readFully(header);
                        int length = ByteUtils.readInt(header, 4);
                        byte[] payload = new byte[length];
                        in.readFully(payload);
                        handleMessage(new String(payload, "utf-8"));
                    }
                } catch (IOException e) {
                    if (running && callback != null) {
                        callback.onError(e, 1);
                    }
                    // The link is gone: this thread ends, and the next startDispatch opens a new one.
                    running = false;
                    MCUDispatchThread.this.interrupt();
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        if (callback != null) {
            callback.onConnected(this);
        }
    }

    public void sendCommand(String command) {
        commands.add(command);
    }

    @Override
    public void send(String data) {
        sendCommand(data);
    }

    /**
     * One reply from the MCU.
     */
    public void handleMessage(String message) {
        if (callback != null) {
            callback.onMessage(message);
        }
    }

    public void close() {
        running = false;
        interrupt();
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        connect();
        while (running) {
            try {
                writeFrame(commands.take());
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                if (callback != null) {
                    callback.onError(e, 2);
                }
                return;
            }
        }
    }

    private void writeFrame(String command) throws IOException {
        byte[] payload = command.getBytes("utf-8");
        byte[] frame = new byte[20 + payload.length];
        ByteUtils.writeInt(frame, 0, PACKET_TYPE);
        ByteUtils.writeInt(frame, 4, payload.length);
        ByteUtils.writeInt(frame, 8, 0);
        System.arraycopy(payload, 0, frame, 20, payload.length);
        OutputStream out = socket.getOutputStream();
        out.write(frame);
        out.flush();
    }
}
