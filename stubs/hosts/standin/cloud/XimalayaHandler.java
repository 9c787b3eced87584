/*
 * Answers catalogue requests from a JSON file read once, splitting the path after the context
 * prefix into segments to pick the route. Every list goes through page(), which defaults to page 1
 * and 20 entries per page, and through describe(), which joins albums and users for names and
 * counts. Album tracks come out in reverse file order unless is_asc=true. Any exception, such as a
 * bad number or a missing id, is answered with status 400 and the exception text in a JSON error
 * field. /audio/ID returns the text "track ID" as bytes.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Ximalaya catalogue service (setting {@code ximalaya.api.base}, e.g.
 * {@code cloud.url("/ximalaya")}), serving the small catalogue of ximalaya-catalogue.json beside
 * this file: categories and their tags, anchors (users) and albums, albums' tracks, and search of
 * album titles, anchor names and track titles. Lists are cut by page (from 1) and per_page. A
 * track's play_url points back at this handler's /audio/ID, which answers a few bytes.
 */
public class XimalayaHandler implements HttpHandler {

    private final JSONObject catalogue;

    public XimalayaHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/ximalaya-catalogue.json"));
    }

    public XimalayaHandler(File data) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String prefix = ex.getHttpContext().getPath();
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        String self = "http://" + ex.getRequestHeaders().getFirst("Host") + prefix;
        String[] p = path.replaceAll("^/+", "").split("/");
        try {
            if (p.length == 2 && p[0].equals("audio")) {
                StandInCloud.send(ex, 200, "audio/mpeg", ("track " + p[1]).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer = new JSONObject();
            if (p.length == 1 && p[0].equals("categories")) {
                JSONArray out = new JSONArray();
                JSONArray cats = catalogue.getJSONArray("categories");
                for (int i = 0; i < cats.length(); i++) {
                    JSONObject c = cats.getJSONObject(i);
                    out.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                            .put("cover_url", self + "/cover/c" + c.getInt("id")));
                }
                answer.put("categories", out);
            } else if (p.length == 3 && p[0].equals("categories")) {
                int cat = Integer.parseInt(p[1]);
                if (p[2].equals("tags")) {
                    JSONArray out = new JSONArray();
                    JSONArray tags = category(cat).getJSONArray("tags");
                    for (int i = 0; i < tags.length(); i++) {
                        out.put(new JSONObject().put("tag_name", tags.getString(i)));
                    }
                    answer.put("tags", out);
                } else if (p[2].equals("users")) {
                    page(answer, "users", match("users", "category_id", cat), q, self);
                } else if (p[2].equals("albums")) {
                    String tag = q.get("tag");
                    List<JSONObject> found = new ArrayList<JSONObject>();
                    for (JSONObject a : list("albums")) {
                        if (a.getInt("category_id") == cat && (tag == null || tag.equals(a.getString("tag")))) {
                            found.add(a);
                        }
                    }
                    page(answer, "albums", found, q, self);
                } else {
                    StandInCloud.send(ex, 404, "{}");
                    return;
                }
            } else if (p.length == 3 && p[0].equals("users") && p[2].equals("albums")) {
                page(answer, "albums", match("albums", "user_id", Integer.parseInt(p[1])), q, self);
            } else if (p.length == 3 && p[0].equals("albums") && p[2].equals("tracks")) {
                List<JSONObject> tracks = match("tracks", "album_id", Integer.parseInt(p[1]));
                if (!"true".equals(q.get("is_asc"))) {
                    java.util.Collections.reverse(tracks);
                }
                page(answer, "tracks", tracks, q, self);
            } else if (p.length == 2 && p[0].equals("search")) {
                String word = q.containsKey("q") ? q.get("q").toLowerCase() : "";
                if (p[1].equals("albums")) {
                    page(answer, "albums", containing("albums", "title", word), q, self);
                } else if (p[1].equals("users")) {
                    page(answer, "users", containing("users", "nickname", word), q, self);
                } else {
                    page(answer, "tracks", containing("tracks", "title", word), q, self);
                }
            } else {
                StandInCloud.send(ex, 404, "{}");
                return;
            }
            StandInCloud.send(ex, 200, answer.toString());
        } catch (Exception e) {
            StandInCloud.send(ex, 400, "{\"error\":\"" + e + "\"}");
        }
    }

    private JSONObject category(int id) throws Exception {
        for (JSONObject c : list("categories")) {
            if (c.getInt("id") == id) {
                return c;
            }
        }
        throw new IllegalArgumentException("no category " + id);
    }

    private List<JSONObject> list(String key) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray a = catalogue.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private List<JSONObject> match(String key, String field, int value) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : list(key)) {
            if (o.getInt(field) == value) {
                out.add(o);
            }
        }
        return out;
    }

    private List<JSONObject> containing(String key, String field, String word) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : list(key)) {
            if (word.length() > 0 && o.getString(field).toLowerCase().contains(word)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The entries of the asked page, as the app reads them. */
    private void page(JSONObject answer, String key, List<JSONObject> all, Map<String, String> q, String self) throws Exception {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        int size = q.containsKey("per_page") ? Integer.parseInt(q.get("per_page")) : 20;
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) {
            out.put(describe(key, all.get(i), self));
        }
        answer.put(key, out).put("total_count", all.size()).put("current_page", page);
    }

    private JSONObject describe(String key, JSONObject o, String self) throws Exception {
        if (key.equals("users")) {
            return new JSONObject().put("id", o.getInt("id")).put("nickname", o.getString("nickname"))
                    .put("intro", o.getString("intro")).put("avatar_url", self + "/cover/u" + o.getInt("id"));
        }
        if (key.equals("albums")) {
            List<JSONObject> tracks = match("tracks", "album_id", o.getInt("id"));
            return new JSONObject().put("id", o.getInt("id")).put("title", o.getString("title"))
                    .put("intro", o.getString("intro")).put("plays_count", o.getInt("plays_count"))
                    .put("nickname", match("users", "id", o.getInt("user_id")).get(0).getString("nickname"))
                    .put("tracks_count", tracks.size())
                    .put("last_track_title", tracks.isEmpty() ? "" : tracks.get(tracks.size() - 1).getString("title"))
                    .put("cover_url", self + "/cover/a" + o.getInt("id"));
        }
        JSONObject album = match("albums", "id", o.getInt("album_id")).get(0);
        return new JSONObject().put("id", o.getInt("id")).put("title", o.getString("title"))
                .put("album_id", album.getInt("id")).put("album_title", album.getString("title"))
                .put("nickname", match("users", "id", album.getInt("user_id")).get(0).getString("nickname"))
                .put("duration", o.getInt("duration")).put("created_at", o.getString("created_at"))
                .put("plays_count", o.getInt("plays_count")).put("favorites_count", o.getInt("favorites_count"))
                .put("cover_url", self + "/cover/a" + album.getInt("id"))
                .put("play_url", self + "/audio/" + o.getInt("id"));
    }
}
