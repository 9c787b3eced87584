/*
 * Serves a small radio directory from a JSON file, indexing its categories and stations by id in
 * file order at construction. Browse.ashx without an id lists the root categories as links. With a
 * known id it lists that category's links and adds a "Stations" group if the category has any.
 * Search.ashx matches the query against each station's text or subtext, and an empty or missing
 * query finds nothing. Tune.ashx gives a stream address under the same prefix, and every /stream/
 * path gets the same four bytes whatever the id. Any exception gives status 500.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for TuneIn's OPML directory (render=json) under its prefix (e.g. /tunein), serving the
 * small catalogue of tunein-catalogue.json beside this file:
 * Browse.ashx (the root's categories as links; a category's links and, in a group "Stations",
 * its stations), Search.ashx?query= (the stations whose name or line matches), Tune.ashx?id=
 * (a station's stream, an address under this prefix) and stream/ID.mp3 (a few bytes of sound).
 */
public class TuneInHandler implements HttpHandler {

    private final JSONObject catalogue;
    private final Map<String, JSONObject> categories = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> stations = new LinkedHashMap<String, JSONObject>();

    public TuneInHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/tunein-catalogue.json"));
    }

    public TuneInHandler(File data) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray a = catalogue.getJSONArray("categories");
        for (int i = 0; i < a.length(); i++) {
            categories.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        }
        a = catalogue.getJSONArray("stations");
        for (int i = 0; i < a.length(); i++) {
            stations.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String prefix = ex.getHttpContext().getPath();
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + prefix;
        try {
            if (path.equals("/Browse.ashx")) {
                String id = q.get("id");
                if (id == null) {
                    JSONArray body = new JSONArray();
                    JSONArray root = catalogue.getJSONArray("root");
                    for (int i = 0; i < root.length(); i++) {
                        body.put(link(base, categories.get(root.getString(i))));
                    }
                    StandInCloud.send(ex, 200, page("Browse", body).toString());
                } else if (categories.containsKey(id)) {
                    StandInCloud.send(ex, 200, category(base, categories.get(id)).toString());
                } else {
                    StandInCloud.send(ex, 404, page("Invalid", new JSONArray()).toString());
                }
            } else if (path.equals("/Search.ashx")) {
                String query = q.get("query") == null ? "" : q.get("query").toLowerCase(Locale.ROOT);
                JSONArray body = new JSONArray();
                for (JSONObject s : stations.values()) {
                    if (!query.isEmpty() && (s.getString("text").toLowerCase(Locale.ROOT).contains(query)
                            || s.getString("subtext").toLowerCase(Locale.ROOT).contains(query))) {
                        body.put(audio(base, s));
                    }
                }
                StandInCloud.send(ex, 200, page("Search", body).toString());
            } else if (path.equals("/Tune.ashx") && stations.containsKey(q.get("id"))) {
                JSONArray body = new JSONArray().put(new JSONObject().put("element", "audio")
                        .put("url", base + "/stream/" + q.get("id") + ".mp3").put("media_type", "mp3"));
                StandInCloud.send(ex, 200, page("Tune", body).toString());
            } else if (path.startsWith("/stream/")) {
                StandInCloud.send(ex, 200, "audio/mpeg", new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
            } else {
                StandInCloud.send(ex, 404, page("Invalid", new JSONArray()).toString());
            }
        } catch (Exception e) {
            StandInCloud.send(ex, 500, String.valueOf(e));
        }
    }

    private JSONObject category(String base, JSONObject c) throws Exception {
        JSONArray body = new JSONArray();
        JSONArray links = c.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            body.put(link(base, categories.get(links.getString(i))));
        }
        JSONArray ids = c.optJSONArray("stations");
        if (ids != null && ids.length() > 0) {
            JSONArray children = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                children.put(audio(base, stations.get(ids.getString(i))));
            }
            body.put(new JSONObject().put("element", "outline").put("text", "Stations").put("key", "stations")
                    .put("children", children));
        }
        return page(c.getString("text"), body);
    }

    private static JSONObject link(String base, JSONObject c) throws Exception {
        return new JSONObject().put("element", "outline").put("type", "link").put("text", c.getString("text"))
                .put("URL", base + "/Browse.ashx?render=json&id=" + c.getString("id")).put("key", c.getString("id"));
    }

    private static JSONObject audio(String base, JSONObject s) throws Exception {
        return new JSONObject().put("element", "outline").put("type", "audio").put("text", s.getString("text"))
                .put("subtext", s.getString("subtext")).put("guide_id", s.getString("id"))
                .put("URL", base + "/Tune.ashx?render=json&id=" + s.getString("id"))
                .put("image", base + "/logo/" + s.getString("id") + ".png");
    }

    private static JSONObject page(String title, JSONArray body) throws Exception {
        return new JSONObject().put("head", new JSONObject().put("title", title).put("status", "200")).put("body", body);
    }
}
