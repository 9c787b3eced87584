/*
 * Answers Qingting-style paths from one fixed section of a JSON file read at construction, so its
 * categories, stations, albums and programmes never change while it runs; only the per-device
 * favourite lists grow, through addFavorite. Unlike the real service, it hands an access token to
 * any caller of /auth/v1/access without asking for client credentials. Its play URLs point back at
 * this host, and its thumbnails are names built from a kind and an id.
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Qingting FM API under its prefix (e.g. /qingting), serving the "qingting" part
 * of catalogues-data.json: station categories, stations (by category, or a speaker's local ones),
 * favourite channels per speaker (asked for with ?device=address; each speaker starts with the
 * data's favourites), a channel's albums, an album's programmes, programme details and search.
 * Token calls need an access_token the /auth call handed out (others get 401). Pages are cut by
 * curpage / pagesize; answers are {"total": all matching, "data": [page]}.
 */
public class QingtingHandler implements HttpHandler {

    private final JSONObject data;
    private final List<String> tokens = new ArrayList<String>();
    private final Map<String, List<Integer>> favorites = new HashMap<String, List<Integer>>();

    public QingtingHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/catalogues-data.json"));
    }

    public QingtingHandler(File file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("qingting");
    }

    /** Adds a channel to a speaker's favourites. */
    public synchronized void addFavorite(String device, int channelId) throws Exception {
        favoritesOf(device).add(channelId);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String[] p = path.substring(path.indexOf("/", 1)).split("/");
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.indexOf("/", 1));
        try {
            if (path.endsWith("/auth/v1/access")) {
                // Tokens are numbered qt-1, qt-2 and so on in call order and are never removed, so
                // none of them expires here even though the answer says 7200 seconds.
                String token = "qt-" + (tokens.size() + 1);
                tokens.add(token);
                StandInCloud.send(ex, 200, new JSONObject().put("access_token", token).put("expires_in", 7200).toString());
                return;
            }
            String device = q.get("device");
            // A request with a device parameter is served with no token at all. The device string
            // is never checked, so any value gets its own favourites list, seeded from the data's
            // favourites.
            if (device == null && !tokens.contains(q.get("access_token"))) {
                StandInCloud.send(ex, 401, "{\"errormsg\":\"invalid token\"}");
                return;
            }
            // p: "", "v6", "media", ...
            String what = p.length > 3 ? p[3] : "";
            JSONArray out = new JSONArray();
            JSONObject answer = null;
            if (what.equals("categories") && p.length == 4) {
                out = data.getJSONArray("categories");
            } else if (what.equals("categories")) {
                int category = Integer.parseInt(p[4]);
                for (JSONObject s : list("stations")) {
                    if (contains(s.getJSONArray("categories"), category)) {
                        out.put(station(s, host));
                    }
                }
            } else if (what.equals("stations")) {
                for (JSONObject s : list("stations")) {
                    if (s.optBoolean("local")) {
                        out.put(station(s, host));
                    }
                }
            } else if (what.equals("favorites")) {
                for (int id : favoritesOf(device)) {
                    for (JSONObject c : list("channels")) {
                        if (c.getInt("id") == id) {
                            out.put(c);
                        }
                    }
                }
            } else if (what.equals("channels")) {
                int channel = Integer.parseInt(p[4]);
                for (JSONObject a : list("albums")) {
                    if (a.getInt("channel") == channel) {
                        out.put(album(a));
                    }
                }
            } else if (what.equals("channelondemands")) {
                int album = Integer.parseInt(p[4]);
                for (JSONObject g : list("programs")) {
                    if (g.getInt("album") == album) {
                        out.put(program(g, host));
                    }
                }
            } else if (what.equals("programs")) {
                for (JSONObject g : list("programs")) {
                    if (g.getInt("id") == Integer.parseInt(p[4])) {
                        answer = new JSONObject().put("data", program(g, host).put("album_id", g.getInt("album")));
                    }
                }
                if (answer == null) {
                    StandInCloud.send(ex, 404, "{}");
                    return;
                }
            } else if (what.equals("search")) {
                out = search(URLDecoder.decode(p[4], "UTF-8").toLowerCase(), p.length > 6 ? p[6] : "all", host);
            } else {
                StandInCloud.send(ex, 404, "{}");
                return;
            }
            if (answer == null) {
                answer = new JSONObject().put("total", out.length()).put("data", page(out, path));
            }
            StandInCloud.send(ex, 200, answer.toString());
        } catch (Exception e) {
            StandInCloud.send(ex, 500, String.valueOf(e));
        }
    }

    private List<Integer> favoritesOf(String device) throws Exception {
        List<Integer> list = favorites.get(device);
        if (list == null) {
            list = new ArrayList<Integer>();
            JSONArray seed = data.getJSONArray("favorites");
            for (int i = 0; i < seed.length(); i++) {
                list.add(seed.getInt(i));
            }
            favorites.put(device, list);
        }
        return list;
    }

    private JSONArray search(String keyword, String type, String host) throws Exception {
        JSONArray out = new JSONArray();
        if (type.equals("all") || type.equals("channel_live")) {
            for (JSONObject s : list("stations")) {
                if (s.getString("title").toLowerCase().contains(keyword)) {
                    out.put(station(s, host).put("type", "channel_live").put("cover", "cover-" + s.getInt("id")));
                }
            }
        }
        if (type.equals("all") || type.equals("channel_ondemand")) {
            for (JSONObject a : list("albums")) {
                if (a.getString("title").toLowerCase().contains(keyword)) {
                    out.put(album(a).put("type", "channel_ondemand").put("cover", "cover-" + a.getInt("id")));
                }
            }
        }
        if (type.equals("all") || type.equals("program_ondemand")) {
            for (JSONObject g : list("programs")) {
                if (g.getString("title").toLowerCase().contains(keyword)) {
                    JSONObject album = find("albums", g.getInt("album"));
                    out.put(program(g, host).put("type", "program_ondemand").put("album_id", g.getInt("album"))
                            .put("album_name", album.getString("title")));
                }
            }
        }
        return out;
    }

    private JSONObject station(JSONObject s, String host) throws Exception {
        return new JSONObject().put("id", s.getInt("id")).put("title", s.getString("title"))
                .put("description", s.getString("description")).put("thumbs", thumbs("station", s.getInt("id")))
                .put("play_url", host + "/live/" + s.getInt("id") + ".mp3");
    }

    private JSONObject album(JSONObject a) throws Exception {
        return new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                .put("description", a.getString("description")).put("thumbs", thumbs("album", a.getInt("id")));
    }

    private JSONObject program(JSONObject g, String host) throws Exception {
        return new JSONObject().put("id", g.getInt("id")).put("title", g.getString("title"))
                .put("duration", g.getInt("duration")).put("play_url", host + "/programs/" + g.getInt("id") + ".m4a");
    }

    private static JSONObject thumbs(String kind, int id) throws Exception {
        return new JSONObject().put("small_thumb", kind + "-" + id + "-s.jpg").put("large_thumb", kind + "-" + id + "-l.jpg");
    }

    private JSONObject find(String section, int id) throws Exception {
        for (JSONObject o : list(section)) {
            if (o.getInt("id") == id) {
                return o;
            }
        }
        return new JSONObject().put("title", "");
    }

    private List<JSONObject> list(String section) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = data.getJSONArray(section);
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }

    private static boolean contains(JSONArray a, int value) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (a.getInt(i) == value) {
                return true;
            }
        }
        return false;
    }

    /** The page named by .../curpage/N/pagesize/M in the path (all when the path names none). */
    private static JSONArray page(JSONArray all, String path) throws Exception {
        String[] p = path.split("/");
        int page = 1;
        int size = Integer.MAX_VALUE;
        for (int i = 0; i + 1 < p.length; i++) {
            if (p[i].equals("curpage")) {
                page = Integer.parseInt(p[i + 1]);
            } else if (p[i].equals("pagesize")) {
                size = Integer.parseInt(p[i + 1]);
            }
        }
        JSONArray out = new JSONArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < all.length() && i < from + size; i++) {
            out.put(all.get((int) i));
        }
        return out;
    }
}
