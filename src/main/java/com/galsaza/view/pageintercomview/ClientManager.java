/*
 * Singleton that drives the intercom socket clients from one shared list and one shared mode.
 * listenForStatus connects each enabled client on its own thread and reads one status reply, which
 * sets client.status and fires the matching listener callback. sendStart announces a session to
 * one client, and sendAudio streams chunks only to clients whose status contains "FREE". sendEnd,
 * sendDrop or closeSockets then end the session by closing sockets, clearing them to null and
 * resetting the clients. Mode 1 switches the connect call, the start message and the audio
 * framing; any other value uses the default ones.
 */
package com.galsaza.view.pageintercomview;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ClientManager {
    /**
     * Created lazily by getInstance and shared by every caller, so clients and mode set by one
     * caller are seen by all.
     */
    private static ClientManager instance = null;

    /**
     * Replaced wholesale by setClients; each loop below reads the size once and indexes into the
     * list, so null entries are skipped, not removed.
     */
    List<SocketClient> clients = new ArrayList<>();
    /**
     * Passed to SocketClient.connect, and compared against 1 to choose the start message and the
     * audio framing.
     */
    private int mode = 0;

    private ClientManager() {

    }

    public static ClientManager getInstance() {
        if (instance == null) {
            instance = new ClientManager();
        }
        return instance;
    }

    public void setClients(List<SocketClient> clients) {
        this.clients = clients;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Each enabled client is reset and then served by a new background thread, so listener
     * callbacks arrive on those threads, not on the caller's, and one slow client does not hold up
     * the others.
     */
    public void listenForStatus(final ConnectionListener listener) {
        if (clients == null || clients.size() <= 0) {
            return;
        }
        int count = clients.size();
        for (int i = 0; i < count; i++) {
            final SocketClient client = clients.get(i);
            if (client == null || !client.enabled) {
                continue;
            }
            client.reset();
            new Thread(new Runnable() {
                public void run() {
                    // keep trying until the client leaves the initial state
                    while (client.connectState == 0 && client.enabled) {
                        client.connect(mode);
                    }
                    // Connecting can stop without a usable socket, for example when the client is
                    // disabled during the loop; the thread then ends without any callback.
                    if (client.socket == null || !client.socket.isConnected() || client.socket.isClosed()) {
                        return;
                    }
                    try {
                        DataInputStream dos = new DataInputStream(client.socket.getInputStream());
                        byte[] tmpBuff = new byte[100];
                        String strBuff = new String();
                        // One read of at most 100 bytes is taken as the whole reply; read returns
                        // -1 at end of stream, and that case is reported as BUSY.
                        int readCount = dos.read(tmpBuff);
                        if (readCount <= 0) {
                            Log.i("MUZO-UI", "tmpItem.mSocket: readCount <= 0");
                            Log.i("AlexaRecord", "tmpItem.mSocket: readCount <= 0");
                            client.status = "BUSY";
                            listener.onBusy(client);
                            return;
                        }
                        strBuff = new String(tmpBuff, 0, readCount);
                        // Checked in this order, so a reply holding both FREE and BUSY counts as
                        // FREE; a reply matching none of the three leaves status unchanged and
                        // fires no callback.
                        if (strBuff.contains("FREE")) {
                            client.status = "FREE";
                            listener.onFree(client);
                        } else if (strBuff.contains("BUSY")) {
                            client.status = "BUSY";
                            Log.i("AlexaRecord", "strBuff.contains(SoundBoxManage.BUSY)");
                            listener.onBusy(client);
                        } else if (strBuff.contains("NO MEMORY")) {
                            client.status = "NO MEMORY";
                            listener.onNoMemory(client);
                        }
                    } catch (Exception ex) {
                        Log.i("MUZO-UI", "tmpItem.mSocket: " + ex.getMessage());
                        Log.i("AlexaRecord","Exception===============" + ex.getLocalizedMessage());
                        ex.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Sends the one-off session header to a single client, "seq=ALEXA&" in mode 1 and "seq=START&"
     * otherwise; a socket that exists but is not connected is cleared to null and nothing is sent.
     */
    public void sendStart(SocketClient api) {
        if (api == null || !api.enabled) {
            return;
        }
        if (api.socket == null) {
            return;
        }
        if (!api.socket.isConnected()) {
            api.socket = null;
            return;
        }
        try {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(api.socket.getOutputStream()));
            int bufferSize = 0;
            if (mode != 1) {
                bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            } else {
                bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
            }
            byte[] buffer = new byte[bufferSize];
            String decimalString = "seq=START&";
            if (mode == 1){
                decimalString = "seq=ALEXA&";
            }
            byte[] data = decimalString.getBytes();
            dos.write(data, 0, data.length);
            // The BufferedOutputStream holds the bytes until this flush, so without it nothing
            // reaches the socket.
            dos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends "seq=END&" to each enabled client that has a socket, then shuts down and closes that
     * socket, clears it and resets the client.
     */
    public void sendEnd() {
        if (clients == null || clients.size() <= 0) {
            return;
        }
        int count = clients.size();
        for (int i = 0; i < count; i++) {
            final SocketClient client = clients.get(i);
            if (client == null || !client.enabled) {
                continue;
            }
            if (client.socket == null) {
                continue;
            }
            // A client whose connectState is not 1 gets no END message and its socket is only
            // closed; the return then leaves the method, so clients after it in the list are not
            // visited.
            if (client.connectState != 1) {
                try {
                    client.socket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                client.socket = null;
                return;
            }
            try {
                // A client in connectState 1 whose socket is no longer connected is left as it is,
                // socket reference included.
                if (client.socket.isConnected()) {
                    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(client.socket.getOutputStream()));
                    int bufferSize = 0;
                    if (mode != 1) {
                        bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    } else {
                        bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    }
                    byte[] buffer = new byte[bufferSize];
                    byte[] data = "seq=END&".getBytes();
                    dos.write(data, 0, data.length);
                    dos.flush();
                    client.socket.shutdownOutput();
                    client.socket.close();
                    client.socket = null;
                    client.reset();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes every connected socket without sending a message, pausing 50 ms before each shutdown;
     * an unconnected socket is cleared and returns from the method.
     */
    public void closeSockets() {
        if (clients == null || clients.size() <= 0) {
            return;
        }
        int count = clients.size();
        for (int i = 0; i < count; i++) {
            final SocketClient client = clients.get(i);
            if (client == null || !client.enabled) {
                continue;
            }
            if (client.socket == null) {
                continue;
            }
            if (!client.socket.isConnected()) {
                client.socket = null;
                return;
            }
            try {
                Thread.sleep(50);

                client.socket.shutdownOutput();
                client.socket.close();
                client.socket = null;
                client.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same teardown as sendEnd, but the message is "seq=DROP&" and connectState is not checked
     * first.
     */
    public void sendDrop() {
        if (clients == null || clients.size() <= 0) {
            return;
        }
        int count = clients.size();
        for (int i = 0; i < count; i++) {
            final SocketClient client = clients.get(i);
            if (client == null || !client.enabled) {
                continue;
            }
            if (client.socket == null) {
                continue;
            }
            if (!client.socket.isConnected()) {
                client.socket = null;
                return;
            }
            try {
                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(client.socket.getOutputStream()));
                int bufferSize = 0;
                if (mode != 1) {
                    bufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                } else {
                    bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
                }
                byte[] buffer = new byte[bufferSize];
                byte[] data = "seq=DROP&".getBytes();
                dos.write(data, 0, data.length);
                dos.flush();
                client.socket.shutdownOutput();
                client.socket.close();
                client.socket = null;
                client.reset();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one recorded chunk to every connected client whose status contains "FREE"; buff must
     * hold at least bufferSize bytes, or the write throws and the exception is only printed.
     */
    public void sendAudio(byte[] buff, int bufferSize, int sequenceNumber) {
        if (clients == null || clients.size() <= 0) {
            return;
        }
        int count = clients.size();
        for (int i = 0; i < count; i++) {
            final SocketClient client = clients.get(i);
            if (client == null || !client.enabled) {
                continue;
            }
            if (client.socket == null) {
                continue;
            }
            if (!client.socket.isConnected() || !client.enabled) {
                client.socket = null;
                return;
            }
            try {
                // A client that is not FREE returns from the whole method, so clients after it get
                // nothing for this chunk.
                if (!client.socket.isConnected() || !(client.status.contains("FREE"))) {
                    return;
                }

                DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(client.socket.getOutputStream()));
                // Outside mode 1 each chunk is prefixed with a fixed-width header: sequence 7 with
                // 640 bytes gives "seq=0007&len=00000640&", 22 characters; a number wider than its
                // field just lengthens the header.
                String strFormat = "seq=%04d&len=%08d&";
                if (mode == 1){
                    strFormat = "seq=9%03d&len=%08d&";

                }
                String seqString = String.format(strFormat, sequenceNumber,bufferSize);
                // The header holds only ASCII characters, so its character count equals its byte
                // count for the write below.
                int seqLen = seqString.length();
                // in mode 1 the raw audio is sent without the header
                if (mode != 1){
                    dos.write(seqString.getBytes(), 0, seqLen);
                }
                dos.write(buff, 0, bufferSize);
                dos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
