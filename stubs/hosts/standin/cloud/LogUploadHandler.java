package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the debug-log server: keeps each report posted to .../upload (the multipart form
 * with the zipped logs) and answers with the report's confirmation id.
 */
public class LogUploadHandler implements HttpHandler {

    public final List<String> reports = new CopyOnWriteArrayList<String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInCloud.send(ex, 405, "");
            return;
        }
        reports.add(new String(StandInCloud.body(ex).getBytes("ISO-8859-1"), "ISO-8859-1"));
        StandInCloud.send(ex, 200, "LOG-" + (1000 + reports.size()));
    }
}
