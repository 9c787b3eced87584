package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Douban FM channel list under its prefix (e.g. /douban): GET
 * .../j/app/radio/channels answers {"channels": [...]} from the "douban" part of
 * catalogues-data.json. (Signing in goes through the speaker, not here.)
 */
public class DoubanHandler implements HttpHandler {

    private final JSONObject data;

    public DoubanHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/catalogues-data.json"));
    }

    public DoubanHandler(File file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("douban");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().endsWith("/j/app/radio/channels")) {
            try {
                StandInCloud.send(ex, 200, new JSONObject().put("channels", data.getJSONArray("channels")).toString());
            } catch (Exception e) {
                StandInCloud.send(ex, 500, String.valueOf(e));
            }
        } else {
            StandInCloud.send(ex, 404, "{}");
        }
    }
}
