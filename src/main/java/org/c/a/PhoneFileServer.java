/*
 * Serves files to the network over a bare HTTP/1.1 socket. Initializing port runs start, which
 * binds 9876 or falls back to a free port, and starts a daemon accept loop that hands each
 * connection to its own thread. serve reads the request line and any Range header, maps the path
 * to a file through fileFor, and answers with 404, 416, 200 or 206, one response per connection.
 * Song paths carry a media index id that MusicLibrary resolves; other paths must be known to
 * StorageUtils.
 */
package org.c.a;

import com.galsaza.app.WAApplication;
import com.galsaza.utils.StorageUtils;

import org.music.library.MusicLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;

/**
 * The phone's own HTTP file server: the speaker fetches the phone's songs from it
 * ("/audio-item-&lt;media index id&gt;") and their cover art (a file path StorageUtils has
 * registered). port is the one it listens on; it starts the first time the port is read.
 */
public class PhoneFileServer {

    public static final String AUDIO_ITEM = "audio-item-";
    public static final int DEFAULT_PORT = 9876;

    /**
     * If creating even the fallback socket fails, start returns 9876 without starting any thread.
     */
    public static int port = start();

    private static int start() {
        ServerSocket socket = null;
        try {
            socket = new ServerSocket();
            // Reuse is set before bind, so 9876 can be bound again while an earlier socket on it
            // is still closing.
            socket.setReuseAddress(true);
            try {
                socket.bind(new InetSocketAddress(DEFAULT_PORT));
            } catch (IOException inUse) {
                socket.close();
                // Port 0 lets the system pick a free port; getLocalPort below reports which one.
                socket = new ServerSocket(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return DEFAULT_PORT;
        }
        final ServerSocket server = socket;
        Thread thread = new Thread("phone-file-server") {
            @Override
            public void run() {
                // The loop ends only when the socket is closed; a failed accept is logged and the
                // loop keeps going.
                while (!server.isClosed()) {
                    try {
                        final Socket client = server.accept();
                        // Each client gets its own thread, so a long audio stream does not hold up
                        // other requests.
                        new Thread() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Daemon, so the accept loop does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    /** the file behind a requested path, or null when it isn't shared */
    static File fileFor(String path) {
        if (path.startsWith("/" + AUDIO_ITEM)) {
            try {
                // The +1 skips the leading slash: "/audio-item-42" yields id 42. A non-numeric id
                // gives null, and the request gets 404.
                String file = MusicLibrary.getSongPath(Long.parseLong(path.substring(AUDIO_ITEM.length() + 1)));
                return file == null ? null : new File(file);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (StorageUtils.getInstance(WAApplication.instance).find(path) != null) {
            return new File(path);
        }
        return null;
    }

    private static void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String request = reader.readLine();
            long from = 0;
            long to = -1;
            long suffix = -1;
            String line;
            // Headers are read up to the blank line. "bytes=500-999" sets from 500 and to 999,
            // "bytes=500-" leaves to at -1 (to end), and "bytes=-200" sets a suffix of 200.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    String[] range = line.substring(13).trim().split("-", 2);
                    if (range[0].trim().length() == 0 && range.length > 1) {
                        suffix = Long.parseLong(range[1].trim());
                    } else {
                        from = Long.parseLong(range[0].trim());
                        if (range.length > 1 && range[1].trim().length() > 0) {
                            to = Long.parseLong(range[1].trim());
                        }
                    }
                }
            }
            OutputStream out = client.getOutputStream();
            String[] parts = request == null ? new String[0] : request.split(" ");
            File file = null;
            if (parts.length >= 2) {
                String path = parts[1];
                int q = path.indexOf('?');
                // Any query string is cut off before URL-decoding, so only the path picks the
                // file.
                file = fileFor(URLDecoder.decode(q < 0 ? path : path.substring(0, q), "UTF-8"));
            }
            if (file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                return;
            }
            long length = file.length();
            if (suffix >= 0) {
                // A suffix asks for the last bytes: length 1000 and suffix 200 give 800..999, and
                // a suffix past the length starts at 0.
                from = Math.max(0, length - suffix);
                to = length - 1;
            }
            // A start at or past the end is refused; from 0 is let through so an empty file still
            // gets a 200 with no body.
            if (from > 0 && from >= length) {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                out.flush();
                return;
            }
            // An open end or one past the file is clamped to the last byte: length 1000 and
            // "bytes=500-" give 500..999.
            if (to < 0 || to >= length) {
                to = length - 1;
            }
            // Only a true subrange is 206: "bytes=0-" covers the whole file and answers 200.
            boolean partial = from > 0 || to < length - 1;
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(contentType(file.getName())).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            // For 500..999 this is 500; with a 206 the Content-Range below reads bytes
            // 500-999/1000.
            head.append("Content-Length: ").append(to - from + 1).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(from).append('-').append(to).append('/').append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes("UTF-8"));
            // A HEAD request gets the headers only.
            if (!"HEAD".equals(parts[0])) {
                RandomAccessFile input = new RandomAccessFile(file, "r");
                try {
                    input.seek(from);
                    byte[] buffer = new byte[8192];
                    long left = to - from + 1;
                    int n;
                    // Each read is capped at the bytes still owed, and the loop stops early if the
                    // file ends first.
                    while (left > 0 && (n = input.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                        out.write(buffer, 0, n);
                        left -= n;
                    }
                } finally {
                    input.close();
                }
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String contentType(String name) {
        // Matched by extension, case-insensitively; anything unknown goes out as a generic byte
        // stream.
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".flac")) return "audio/flac";
        if (lower.endsWith(".m4a") || lower.endsWith(".aac")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
