/*
 * Answers the paths of a music catalogue from the "ttpod" section of a JSON file, which is read
 * once in the constructor. The first path segment is kept as the prefix of every picture and
 * stream address. The songs of a singer, the albums of a singer and the songs of an album are
 * picked out by exact path shape. The three searches are picked by path ending, and each matches
 * the q parameter case-insensitively against names. Paged answers need both page and size, or the
 * exception text comes back with status 500. Unknown paths get 404.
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
 * Stand-in for the TTPod (dongting) catalogue and its search host under one prefix (e.g. /ttpod),
 * serving the "ttpod" part of catalogues-data.json: a singer's songs (paged by page / size) and
 * albums, an album's songs, and searches for singers, albums and songs (case-insensitive
 * substring). Every song offers one stream, in the standard quality.
 */
public class TtpodHandler implements HttpHandler {

    static final String STANDARD = "\u6807\u51c6\u54c1\u8d28";

    private final JSONObject data;

    public TtpodHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/catalogues-data.json"));
    }

    public TtpodHandler(File file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONObject("ttpod");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.indexOf("/", 1));
        String[] p = path.substring(path.indexOf("/", 1)).split("/");
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        try {
            JSONObject answer;
            if (p.length == 5 && p[1].equals("song") && p[2].equals("singer") && p[4].equals("songs")) {
                List<JSONObject> songs = songsWhere("singer", Long.parseLong(p[3]));
                int size = Integer.parseInt(q.get("size"));
                JSONArray page = new JSONArray();
                for (JSONObject s : page(songs, Integer.parseInt(q.get("page")), size)) {
                    page.put(camelSong(s, host));
                }
                answer = new JSONObject().put("totalCount", songs.size()).put("pageCount", (songs.size() + size - 1) / size).put("data", page);
            } else if (p.length == 5 && p[1].equals("song") && p[2].equals("singer") && p[4].equals("albums")) {
                JSONArray out = new JSONArray();
                for (JSONObject a : list("albums")) {
                    if (a.getLong("singer") == Long.parseLong(p[3])) {
                        out.put(new JSONObject().put("albumId", a.getLong("id")).put("name", a.getString("name"))
                                .put("singerName", singer(a.getLong("singer")).getString("name")).put("pic200", host + "/pic/" + a.getLong("id") + ".jpg")
                                .put("publishTime", a.getString("publish")).put("songCount", songsWhere("album", a.getLong("id")).size()));
                    }
                }
                answer = new JSONObject().put("data", out);
            } else if (p.length == 4 && p[1].equals("song") && p[2].equals("album")) {
                JSONArray out = new JSONArray();
                for (JSONObject s : songsWhere("album", Long.parseLong(p[3]))) {
                    out.put(camelSong(s, host));
                }
                answer = new JSONObject().put("data", new JSONObject().put("songList", out));
            } else if (path.endsWith("/singers/search")) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject s : list("singers")) {
                    if (matches(s.getString("name"), q.get("q"))) {
                        found.add(new JSONObject().put("singer_id", s.getLong("id")).put("singer_name", s.getString("name"))
                                .put("pic_url", host + "/pic/" + s.getString("pic") + ".jpg"));
                    }
                }
                answer = paged(found, q);
            } else if (path.endsWith("/albums/search")) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject a : list("albums")) {
                    if (matches(a.getString("name"), q.get("q"))) {
                        StringBuilder ids = new StringBuilder();
                        for (JSONObject s : songsWhere("album", a.getLong("id"))) {
                            ids.append(ids.length() == 0 ? "" : ",").append(s.getLong("id"));
                        }
                        found.add(new JSONObject().put("_id", a.getLong("id")).put("name", a.getString("name"))
                                .put("singer_name", singer(a.getLong("singer")).getString("name")).put("song_ids", ids.toString())
                                .put("publish_time", a.getString("publish")).put("pic200", host + "/pic/" + a.getLong("id") + ".jpg"));
                    }
                }
                answer = paged(found, q);
            } else if (path.endsWith("/s/song_with_out")) {
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject s : list("songs")) {
                    JSONObject album = album(s.getLong("album"));
                    JSONObject singer = singer(album.getLong("singer"));
                    if (matches(s.getString("name"), q.get("q")) || matches(singer.getString("name"), q.get("q"))) {
                        found.add(new JSONObject().put("song_id", s.getLong("id")).put("song_name", s.getString("name"))
                                .put("singer_id", singer.getLong("id")).put("singer_name", singer.getString("name"))
                                .put("album_id", album.getLong("id")).put("album_name", album.getString("name"))
                                .put("pick_count", s.getInt("pickCount"))
                                .put("url_list", new JSONArray().put(new JSONObject().put("type_description", STANDARD)
                                        .put("url", host + "/stream/" + s.getLong("id") + ".mp3").put("bitRate", 128)
                                        .put("format", "MP3").put("size", "3.2M").put("type", 1).put("duration", s.getString("duration")))));
                    }
                }
                answer = paged(found, q);
            } else {
                StandInCloud.send(ex, 404, "{}");
                return;
            }
            StandInCloud.send(ex, 200, answer.toString());
        } catch (Exception e) {
            StandInCloud.send(ex, 500, String.valueOf(e));
        }
    }

    private JSONObject camelSong(JSONObject s, String host) throws Exception {
        JSONObject album = album(s.getLong("album"));
        JSONObject singer = singer(album.getLong("singer"));
        return new JSONObject().put("songId", s.getLong("id")).put("name", s.getString("name"))
                .put("singerId", singer.getLong("id")).put("singerName", singer.getString("name"))
                .put("albumId", album.getLong("id")).put("albumName", album.getString("name")).put("pickCount", s.getInt("pickCount"))
                .put("urlList", new JSONArray().put(new JSONObject().put("typeDescription", STANDARD)
                        .put("url", host + "/stream/" + s.getLong("id") + ".mp3").put("bitRate", 128)
                        .put("duration", s.getString("duration"))));
    }

    private JSONObject paged(List<JSONObject> found, Map<String, String> q) throws Exception {
        int size = Integer.parseInt(q.get("size"));
        JSONArray out = new JSONArray();
        for (JSONObject o : page(found, Integer.parseInt(q.get("page")), size)) {
            out.put(o);
        }
        return new JSONObject().put("pages", (found.size() + size - 1) / size).put("data", out);
    }

    private static boolean matches(String name, String keyword) {
        return keyword != null && name.toLowerCase().contains(keyword.trim().toLowerCase());
    }

    private static List<JSONObject> page(List<JSONObject> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= all.size() ? new ArrayList<JSONObject>() : all.subList(from, Math.min(all.size(), from + size));
    }

    private List<JSONObject> songsWhere(String key, long id) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject s : list("songs")) {
            long value = key.equals("album") ? s.getLong("album") : album(s.getLong("album")).getLong("singer");
            if (value == id) {
                out.add(s);
            }
        }
        return out;
    }

    private JSONObject album(long id) throws Exception {
        return byId("albums", id);
    }

    private JSONObject singer(long id) throws Exception {
        return byId("singers", id);
    }

    private JSONObject byId(String section, long id) throws Exception {
        for (JSONObject o : list(section)) {
            if (o.getLong("id") == id) {
                return o;
            }
        }
        throw new IllegalArgumentException(section + " " + id);
    }

    private List<JSONObject> list(String section) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray a = data.getJSONArray(section);
        for (int i = 0; i < a.length(); i++) {
            list.add(a.getJSONObject(i));
        }
        return list;
    }
}
