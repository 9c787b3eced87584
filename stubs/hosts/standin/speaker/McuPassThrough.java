package standin.speaker;

import com.galsaza.utils.ByteUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a speaker's MCU pass-through (a device): the TCP port (getStatusEx uart_pass_port)
 * where the app's MCU link sends text commands and the speaker's MCU answers and pushes its state.
 * Each message is a frame: a 20-byte header (type at 0, payload length at 4, zeros after) and the
 * payload. It keeps alarms ("MCU+PAS+ALM+<data>&"), sound-spa entries ("MCU+PAS+SPA+<data>&") and
 * lighting presets ("MCU+PAS+LGT+<data>&"); "MCU+PAS+GET&" gets all of them plus a clock request
 * ("MCU+PAS+GET+RTC&"), "MCU+USB+GET&MCU+MMC+GET&" gets the USB and card state. The app's own
 * commands whose text the app leaves blank arrive as empty frames: the speaker cannot tell them
 * apart, keeps them and answers each with its alarms and sound-spa entries (the alarm overview and
 * the sound-spa page send one to ask for them).
 * Start: {@code new McuPassThrough().start()} gives the port; give it to the speaker with
 * {@code StandInSpeaker.setMcuPort}. Not the real MCU: just enough for the app's own code to run.
 */
public class McuPassThrough {

    private static final int TYPE = 538482200;

    public final List<String> alarms = new CopyOnWriteArrayList<String>();
    public final List<String> soundSpas = new CopyOnWriteArrayList<String>();
    public final List<String> lightings = new CopyOnWriteArrayList<String>();
    /** Every payload received, in order (empty ones too). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    public boolean usbInserted = false;

    private ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();

    public int start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread("mcu-stand-in") {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        clients.add(client);
                        new Thread("mcu-stand-in-client") {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    /** Sends a message from the speaker's MCU to every connected app. */
    public void push(String message) {
        for (Socket client : clients) {
            try {
                write(client, message);
            } catch (IOException e) {
                clients.remove(client);
            }
        }
    }

    /** The speaker's own lighting change (e.g. from its buttons), pushed to the app. */
    public void pushLighting(String data) {
        lightings.add(data);
        push("MCU+PAS+LGT+" + data + "&");
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] header = new byte[20];
            while (true) {
                in.readFully(header);
                byte[] payload = new byte[ByteUtils.readInt(header, 4)];
                in.readFully(payload);
                String message = new String(payload, "utf-8");
                received.add(message);
                answer(client, message);
            }
        } catch (IOException e) {
            clients.remove(client);
        }
    }

    private void answer(Socket client, String message) throws IOException {
        if (message.isEmpty()) {
            sendAlarms(client);
            sendSoundSpas(client);
        } else if (message.equals("MCU+USB+GET&MCU+MMC+GET&")) {
            write(client, usbInserted ? "AXX+USB+001&" : "AXX+USB+000&");
            write(client, "AXX+MMC+000&");
        } else if (message.equals("MCU+PAS+GET&")) {
            sendAlarms(client);
            sendSoundSpas(client);
            for (String lighting : lightings) {
                write(client, "MCU+PAS+LGT+" + lighting + "&");
            }
            write(client, "MCU+PAS+GET+RTC&");
        }
    }

    private void sendAlarms(Socket client) throws IOException {
        for (String alarm : alarms) {
            write(client, "MCU+PAS+ALM+" + alarm + "&");
        }
    }

    private void sendSoundSpas(Socket client) throws IOException {
        for (String spa : soundSpas) {
            write(client, "MCU+PAS+SPA+" + spa + "&");
        }
    }

    private static synchronized void write(Socket client, String message) throws IOException {
        byte[] payload = message.getBytes("utf-8");
        byte[] frame = new byte[20 + payload.length];
        ByteUtils.writeInt(frame, 0, TYPE);
        ByteUtils.writeInt(frame, 4, payload.length);
        System.arraycopy(payload, 0, frame, 20, payload.length);
        OutputStream out = client.getOutputStream();
        out.write(frame);
        out.flush();
    }
}
