package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the online hosts the app reaches (music services, sign-in, feedback, log upload and
 * update servers): one HTTP server on a free port of 127.0.0.1, with one handler per service under
 * its own path prefix (e.g. {@code /update/...}). Each handler keeps what it is sent and answers
 * from it; none is the real service. Start: {@code new StandInCloud().with("/update", handler).start()};
 * the app's settings are then pointed at {@link #url(String)}.
 */
public class StandInCloud {

    private final Map<String, HttpHandler> handlers = new LinkedHashMap<String, HttpHandler>();
    private HttpServer server;

    public StandInCloud with(String prefix, HttpHandler handler) {
        handlers.put(prefix, handler);
        return this;
    }

    public StandInCloud start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Map.Entry<String, HttpHandler> e : handlers.entrySet()) {
            server.createContext(e.getKey(), e.getValue());
        }
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The base address of a service, e.g. {@code url("/update")} gives http://127.0.0.1:PORT/update. */
    public String url(String prefix) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + prefix;
    }

    // Small shared helpers for the handlers.

    public static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Query or form parameters: "a=1&b=2" to a map. */
    public static Map<String, String> params(String query) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (java.io.UnsupportedEncodingException ignored) {
            }
        }
        return map;
    }

    public static void send(HttpExchange ex, int code, String contentType, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    public static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain", text.getBytes(StandardCharsets.UTF_8));
    }
}
