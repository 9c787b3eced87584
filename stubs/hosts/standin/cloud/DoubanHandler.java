package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the Douban FM channel list under its prefix (e.g. /douban): GET
 * .../j/app/radio/channels answers {"channels": [...]} from the "douban" part of
 * catalogues-data.json, and a channel's play address .../j/app/radio/people?channel=ID answers
 * {"r": 0, "song": [...]} with that channel's tracks (each with a stream address under the
 * prefix). (Signing in goes through the speaker, not here.)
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
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/j/app/radio/channels")) {
            try {
                StandInCloud.send(ex, 200, new JSONObject().put("channels", data.getJSONArray("channels")).toString());
            } catch (Exception e) {
                StandInCloud.send(ex, 500, String.valueOf(e));
            }
        } else if (path.endsWith("/j/app/radio/people")) {
            try {
                String channel = StandInCloud.params(ex.getRequestURI().getRawQuery()).get("channel");
                String prefix = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.indexOf("/j/app/"));
                JSONArray songs = new JSONArray();
                JSONArray all = data.getJSONArray("songs");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    if (s.getString("channel").equals(channel)) {
                        songs.put(new JSONObject(s.toString()).put("url", prefix + "/stream/" + s.getString("sid") + ".mp3"));
                    }
                }
                StandInCloud.send(ex, songs.length() > 0 ? 200 : 404, new JSONObject().put("r", songs.length() > 0 ? 0 : 1).put("song", songs).toString());
            } catch (Exception e) {
                StandInCloud.send(ex, 500, String.valueOf(e));
            }
        } else {
            StandInCloud.send(ex, 404, "{}");
        }
    }
}
