/*
 * Keeps a TCP link to a device and exchanges framed messages over it. run() opens the socket, then
 * every 50 ms writes at most one queued message in a frame with a 20-byte header. connect() starts
 * a separate reader thread that parses incoming frames and passes each payload, decoded as UTF-8,
 * to McuMessageDispatcher. The socket and the running flag are shared by the writer loop, the
 * reader thread and disconnect(). disconnect() stops the loop by clearing running and closing the
 * socket, which makes a blocked read fail.
 */
package com.galsaza.utils.mcu.lumisound;

import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.animation.UnsignedIntUtils;
import com.galsaza.utils.mcu.McuMessageDispatcher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingDeque;

public class SocketCommThread extends Thread {

    private SocketAddress remoteAddress;

    private String host;
    private int port;
    private String name;


    /**
     * Filled by sendCommand from any thread and drained one message per pass by run().
     */
    private LinkedBlockingDeque<String> pendingMessages = new LinkedBlockingDeque<>();

    /** Queues a message for run() to write to the device. */
    public void sendCommand(String message) {
        pendingMessages.add(message);
    }

    public SocketCommThread(String name, String host, int port) {
        deviceType = "MCU";
        remoteAddress = null;
        running = true;
        this.name = name;
        this.host = host;
        this.port = port;
    }

    private boolean running = true;
    private Socket socket = null;

    private final String deviceType;

    /**
     * Clearing running ends run() after its current sleep; closing the socket makes the reader's
     * read throw an error that is not a timeout, so it returns.
     */
    public void disconnect() {
        running = false;
        if (socket != null) {
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        super.run();
        // If this first attempt fails, socket stays null and the loop opens it once more below.
        connect();
        while (running) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (running) {
                try {
                    // Only a socket that failed to open in connect() or was cleared is null here.
                    if (socket == null) {
                        socket = new Socket(host, port);
                        socket.setSoTimeout(20 * 1000);
                        // connect() starts no reader when it finds no socket: start one on this socket.
                        connect();
                    }

                    if (remoteAddress == null) {
                        remoteAddress = new InetSocketAddress(host, port);
                    }

                    if (pendingMessages.size() > 0) {
                        // pollLast takes the most recently queued message, so when several are
                        // waiting, the newest is written first.
                        String message = pendingMessages.pollLast();
                        sendMessage(socket, message);
                    }
                } catch (IOException e) {
                    // Only opening the socket or setting its timeout can throw here, because
                    // writePacket handles its own write errors; either error ends the thread.
                    e.printStackTrace();
                    running = false;
                    break;
                }
            } else {
                break;
            }
        }

    }

    /**
     * Opens the socket if needed, with a 20-second read timeout that the reader treats as a reason
     * to keep reading.
     */
    public void connect() {
        try {
            if (socket == null) {
                socket = new Socket(host, port);
                socket.setSoTimeout(20 * 1000);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // No socket to read: run() starts the reader once it reconnects.
            return;
        }

        Thread mConnectionThread = new Thread() {
            @Override
            public void run() {
                // On a read timeout while running, reading restarts on the same socket; on any other
                // read error (a reset connection, the end of the stream), or if there is no socket,
                // the thread returns.
                while (true) {
                    try {
                        if (null != socket) {
                            InputStream _is = socket.getInputStream();
                            DataInputStream is = new DataInputStream(_is);
                            // Holds one frame at a time, reused for every frame on this socket.
                            byte[] readC = new byte[1000];
                            while (true) {
                                // Each frame is read whole: the 20-byte header, then its payload.
                                is.readFully(readC, 0, 20);
                                // payload length is stored at offset 4, payload starts at offset 20
                                int commandType = ByteUtils.readInt(readC, 4);
                                // Frames with lengths outside 0 to 900 are skipped. A limit of 900
                                // keeps the last copied index at 919, inside the 1000-byte buffer.
                                if (commandType < 0 || commandType > 900) {
                                    is.skipBytes(commandType);
                                    continue;
                                }
                                // Blocks until the whole payload has arrived, so a frame split
                                // across TCP packets is still read as one.
                                is.readFully(readC, 20, commandType);
                                byte[] c = new byte[commandType];
                                boolean hasBeyond = false;
                                for (int i = 0; i < commandType; i++) {
                                    c[i] = readC[i + 20];
                                    if (commandType > 900) {
                                        hasBeyond = true;
                                        break;
                                    }
                                }

                                if (hasBeyond) {
                                    continue;
                                }
                                // A frame whose header length is 5 and whose payload is "hello"
                                // reaches the dispatcher as "hello".
                                McuMessageDispatcher.dispatch(new String(c, "utf-8"));
                            }
                        }
                        return;
                    } catch (IOException e) {
                        if (!running || !(e instanceof SocketTimeoutException))
                            return;
                    }
                }
            }
        };

        mConnectionThread.start();
    }

    private void sendMessage(Socket socket, String message) {
        // A fixed value written as the first header word of every outgoing frame.
        int commandType = 538482200;
        // getBytes() uses the platform default charset, so the length is counted in the same bytes
        // that writePacket copies.
        int totalSize = message.getBytes().length;
        int reserved = 0;
        writePacket(socket, message, commandType, totalSize, reserved);
    }


    /**
     * Builds the frame the reader expects: the command word at offset 0, the payload length at 4,
     * the reserved word at 8, zeros from 12 to 19, and the payload from 20.
     */
    private void writePacket(Socket socket, String message, int commandType, int totalSize, int reserved) {
        // The payload must fit in the 2028 bytes after the header; a longer message makes the copy
        // below throw ArrayIndexOutOfBoundsException.
        byte[] packet = new byte[2048];
        commandType = (int) UnsignedIntUtils.toUnsignedLong(commandType);
        totalSize = (int) UnsignedIntUtils.toUnsignedLong(totalSize);
        reserved = (int) UnsignedIntUtils.toUnsignedLong(reserved);
        ByteUtils.writeInt(packet, 0, commandType);

        ByteUtils.writeInt(packet, 4, totalSize);

        ByteUtils.writeInt(packet, 8, reserved);

        for (int i = 12; i < 20; i++) {
            packet[i] = 0;
        }

        byte[] s = message.getBytes();
        for (int i = 0; i < s.length; i++) {
            packet[i + 20] = s[i];
        }
        // chars.length equals the header plus the payload, which is exactly the number of bytes
        // written; "MCU+PAS+GET&" (12 bytes) gives a 32-byte frame with 12 at offset 4.
        char[] chars = new char[s.length + 20];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) packet[i];
        }

        try {
            if (socket.isConnected()) {
                OutputStream os = socket.getOutputStream();
                DataOutputStream logOut = new DataOutputStream(os);
                logOut.write(packet, 0, chars.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void finalize() throws Throwable {
        // Closes the socket and stops the loop if the object is collected while still connected.
        disconnect();
        super.finalize();
    }
}
