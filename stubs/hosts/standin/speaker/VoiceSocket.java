package standin.speaker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a speaker's push-to-talk voice socket: for each connection it answers its state
 * ("FREE" unless set otherwise, e.g. "BUSY"), then keeps everything the phone sends (the
 * seq=START/ALEXA, seq=NNNN&amp;len=NNNNNNNN&amp; audio frames and seq=END/DROP) until the phone closes.
 * Start on a free port of 127.0.0.1 and point the "voice.socket.port" setting at {@link #port()}.
 */
public class VoiceSocket {

    public volatile String state = "FREE";
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private ServerSocket server;

    public VoiceSocket start() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        serve(server.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-voice-socket");
        t.setDaemon(true);
        t.start();
        return this;
    }

    private void serve(Socket s) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(state.getBytes("UTF-8"));
        out.flush();
        InputStream in = s.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            synchronized (received) {
                received.write(buf, 0, n);
            }
        }
        s.close();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Everything received so far, as text (audio bytes included). */
    public String received() {
        synchronized (received) {
            return new String(received.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
        }
    }

    public void stop() throws IOException {
        server.close();
    }
}
