/*
 * Answers TIDAL-style v1 requests from a JSON catalogue file, which the constructor reads once
 * into maps of artists, albums and tracks keyed by numeric id and playlists keyed by uuid, giving
 * each playlist a quoted ETag from a shared counter. The handler picks a route by the first path
 * segment and builds track, album and playlist objects from those maps. It pages each list by
 * offset and limit. Favourites and playlist edits live only in memory, and the public helper
 * methods let the caller seed and read that state. Every method that touches state is
 * synchronized. Any exception other than an IOException becomes a 404 reply that carries the
 * exception's class name.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TIDAL web API (v1) under its prefix (e.g. /tidal), serving the small catalogue
 * of tidal-catalogue.json beside this file: categories of featured / rising / discovery / genres
 * / moods and their playlists, albums and tracks, artists (top tracks, albums by filter),
 * albums' and playlists' tracks, search, and per user the favourites and own playlists it is
 * told to keep (POST / DELETE), with playlist edits checked against the playlist's ETag.
 * Pages are cut by offset and limit. Requests under /users need a session (X-Tidal-SessionId).
 */
public class TidalHandler implements HttpHandler {

    private final JSONObject catalogue;
    private final Map<Long, JSONObject> artists = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> albums = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, JSONObject> tracks = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<String, JSONObject>();
    /** user id -> type (tracks, albums, artists, playlists) -> ids, in the order added */
    private final Map<String, Map<String, List<String>>> favorites = new HashMap<String, Map<String, List<String>>>();
    private int etagCounter = 1;

    public TidalHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/tidal-catalogue.json"));
    }

    public TidalHandler(File data) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray a = catalogue.getJSONArray("artists");
        for (int i = 0; i < a.length(); i++) {
            artists.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
        }
        a = catalogue.getJSONArray("albums");
        for (int i = 0; i < a.length(); i++) {
            albums.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
        }
        a = catalogue.getJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) {
            tracks.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
        }
        a = catalogue.getJSONArray("playlists");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            p.put("etag", "\"" + (etagCounter++) + "\"");
            playlists.put(p.getString("uuid"), p);
        }
    }

    /** Adds a playlist the user made (type USER), as the account's own list. */
    public synchronized void addUserPlaylist(String userId, String uuid, String title, long... trackIds) throws Exception {
        JSONObject p = new JSONObject();
        p.put("uuid", uuid).put("title", title).put("type", "USER").put("image", "i-" + uuid).put("creator", userId)
                .put("etag", "\"" + (etagCounter++) + "\"");
        JSONArray ids = new JSONArray();
        for (long id : trackIds) {
            ids.put(id);
        }
        p.put("tracks", ids);
        playlists.put(uuid, p);
    }

    /** The track ids of a playlist, as kept now. */
    public synchronized List<Long> playlistTracks(String uuid) throws Exception {
        List<Long> ids = new ArrayList<Long>();
        JSONArray a = playlists.get(uuid).getJSONArray("tracks");
        for (int i = 0; i < a.length(); i++) {
            ids.add(a.getLong(i));
        }
        return ids;
    }

    /** The ids of one type of a user's favourites, as kept now. */
    public synchronized List<String> favorites(String userId, String type) throws Exception {
        return new ArrayList<String>(favoriteList(userId, type));
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String prefix = ex.getHttpContext().getPath();
        String path = ex.getRequestURI().getPath().substring(prefix.length());
        String[] p = path.replaceAll("^/+", "").split("/");
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
        try {
            if (p[0].equals("users")) {
                String session = ex.getRequestHeaders().getFirst("X-Tidal-SessionId");
                if (session == null || session.isEmpty()) {
                    StandInCloud.send(ex, 401, "{\"status\":401,\"userMessage\":\"no session\"}");
                    return;
                }
                users(ex, p, method, offset, limit);
            } else if (p[0].equals("search")) {
                search(ex, q.get("query"), q.get("types"), offset, limit);
            } else if (p[0].equals("artists")) {
                artist(ex, Long.parseLong(p[1]), p.length > 2 ? p[2] : "", q.get("filter"), offset, limit);
            } else if (p[0].equals("albums") && p.length > 2) {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject t : tracks.values()) {
                    if (t.getLong("album") == Long.parseLong(p[1])) {
                        list.add(track(t));
                    }
                }
                StandInCloud.send(ex, 200, page(list, offset, limit, false).toString());
            } else if (p[0].equals("playlists")) {
                playlist(ex, p, method, offset, limit);
            } else if (catalogue.getJSONObject("groups").has(p[0])) {
                group(ex, p, offset, limit);
            } else {
                StandInCloud.send(ex, 404, "{\"status\":404}");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            StandInCloud.send(ex, 404, "{\"status\":404,\"userMessage\":\"" + e.getClass().getSimpleName() + "\"}");
        }
    }

    private void group(HttpExchange ex, String[] p, int offset, int limit) throws Exception {
        JSONArray categories = catalogue.getJSONObject("groups").getJSONArray(p[0]);
        if (p.length == 1) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < categories.length(); i++) {
                JSONObject c = categories.getJSONObject(i);
                out.put(new JSONObject().put("name", c.getString("name")).put("path", c.getString("path"))
                        .put("image", c.getString("image")).put("hasPlaylists", c.has("playlists"))
                        .put("hasAlbums", c.has("albums")).put("hasTracks", c.has("tracks")));
            }
            StandInCloud.send(ex, 200, out.toString());
            return;
        }
        JSONObject category = null;
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getString("path").equals(p[1])) {
                category = categories.getJSONObject(i);
            }
        }
        JSONArray ids = category.getJSONArray(p[2]);
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(item(p[2], String.valueOf(ids.get(i))));
        }
        StandInCloud.send(ex, 200, page(list, offset, limit, false).toString());
    }

    private void artist(HttpExchange ex, long id, String sub, String filter, int offset, int limit) throws Exception {
        if (sub.isEmpty()) {
            StandInCloud.send(ex, 200, artists.get(id).toString());
            return;
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (sub.equals("toptracks")) {
            for (JSONObject t : tracks.values()) {
                if (albums.get(t.getLong("album")).getLong("artist") == id) {
                    list.add(track(t));
                }
            }
        } else {
            for (JSONObject a : albums.values()) {
                if (a.getLong("artist") == id && (filter == null || filter.equals(a.getString("type")))) {
                    list.add(album(a));
                }
            }
        }
        StandInCloud.send(ex, 200, page(list, offset, limit, false).toString());
    }

    private void playlist(HttpExchange ex, String[] p, String method, int offset, int limit) throws Exception {
        JSONObject pl = playlists.get(p[1]);
        if (p.length == 2) {
            ex.getResponseHeaders().set("ETag", pl.getString("etag"));
            StandInCloud.send(ex, 200, playlistJson(pl).toString());
            return;
        }
        if (p[2].equals("tracks")) {
            JSONArray ids = pl.getJSONArray("tracks");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (int i = 0; i < ids.length(); i++) {
                list.add(track(tracks.get(ids.getLong(i))));
            }
            StandInCloud.send(ex, 200, page(list, offset, limit, false).toString());
            return;
        }
        // items: edits must carry the current tag
        if (!pl.getString("etag").equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            StandInCloud.send(ex, 412, "{\"status\":412,\"userMessage\":\"playlist changed\"}");
            return;
        }
        JSONArray ids = pl.getJSONArray("tracks");
        List<Long> list = new ArrayList<Long>();
        for (int i = 0; i < ids.length(); i++) {
            list.add(ids.getLong(i));
        }
        if (method.equals("POST")) {
            Map<String, String> form = StandInCloud.params(StandInCloud.body(ex));
            int at = Math.min(Integer.parseInt(form.get("toIndex")), list.size());
            for (String id : form.get("trackIds").split(",")) {
                list.add(at++, Long.parseLong(id.trim()));
            }
        } else if (method.equals("DELETE")) {
            list.remove(Integer.parseInt(p[3]));
        }
        pl.put("tracks", new JSONArray(list));
        pl.put("etag", "\"" + (etagCounter++) + "\"");
        StandInCloud.send(ex, 200, "{\"lastUpdated\":" + etagCounter + "}");
    }

    private void search(HttpExchange ex, String query, String types, int offset, int limit) throws Exception {
        String type = types.toLowerCase();
        String needle = query.toLowerCase();
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (type.equals("artists")) {
            for (JSONObject a : artists.values()) {
                if (a.getString("name").toLowerCase().contains(needle)) {
                    list.add(a);
                }
            }
        } else if (type.equals("albums")) {
            for (JSONObject a : albums.values()) {
                if (a.getString("title").toLowerCase().contains(needle)) {
                    list.add(album(a));
                }
            }
        } else if (type.equals("playlists")) {
            for (JSONObject pl : playlists.values()) {
                if (pl.getString("title").toLowerCase().contains(needle)) {
                    list.add(playlistJson(pl));
                }
            }
        } else {
            for (JSONObject t : tracks.values()) {
                JSONObject full = track(t);
                if (t.getString("title").toLowerCase().contains(needle)
                        || full.getJSONObject("artist").getString("name").toLowerCase().contains(needle)) {
                    list.add(full);
                }
            }
        }
        StandInCloud.send(ex, 200, new JSONObject().put(type, page(list, offset, limit, false)).toString());
    }

    private void users(HttpExchange ex, String[] p, String method, int offset, int limit) throws Exception {
        String user = p[1];
        if (p[2].equals("playlists")) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject pl : playlists.values()) {
                if (user.equals(pl.optString("creator"))) {
                    list.add(playlistJson(pl));
                }
            }
            StandInCloud.send(ex, 200, page(list, offset, limit, false).toString());
            return;
        }
        String type = p[3];
        List<String> ids = favoriteList(user, type);
        if (method.equals("POST")) {
            Map<String, String> form = StandInCloud.params(StandInCloud.body(ex));
            String id = form.values().iterator().next();
            item(type, id); // must exist
            if (!ids.contains(id)) {
                ids.add(id);
            }
            StandInCloud.send(ex, 200, "");
        } else if (method.equals("DELETE")) {
            StandInCloud.send(ex, ids.remove(p[4]) ? 200 : 404, "");
        } else {
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (String id : ids) {
                list.add(item(type, id));
            }
            StandInCloud.send(ex, 200, page(list, offset, limit, true).toString());
        }
    }

    private List<String> favoriteList(String user, String type) throws Exception {
        Map<String, List<String>> byType = favorites.get(user);
        if (byType == null) {
            byType = new HashMap<String, List<String>>();
            favorites.put(user, byType);
        }
        List<String> ids = byType.get(type);
        if (ids == null) {
            ids = new ArrayList<String>();
            byType.put(type, ids);
        }
        return ids;
    }

    private JSONObject item(String type, String id) throws Exception {
        if (type.equals("playlists")) {
            return playlistJson(playlists.get(id));
        } else if (type.equals("albums")) {
            return album(albums.get(Long.parseLong(id)));
        } else if (type.equals("artists")) {
            return artists.get(Long.parseLong(id));
        }
        return track(tracks.get(Long.parseLong(id)));
    }

    private JSONObject track(JSONObject t) throws Exception {
        JSONObject album = albums.get(t.getLong("album"));
        JSONObject artist = artists.get(album.getLong("artist"));
        return new JSONObject().put("id", t.getLong("id")).put("title", t.getString("title"))
                .put("duration", t.getInt("duration"))
                .put("artist", new JSONObject().put("id", artist.getLong("id")).put("name", artist.getString("name")))
                .put("album", new JSONObject().put("id", album.getLong("id")).put("title", album.getString("title"))
                        .put("cover", album.getString("cover")));
    }

    private JSONObject album(JSONObject a) throws Exception {
        JSONObject artist = artists.get(a.getLong("artist"));
        int count = 0;
        for (JSONObject t : tracks.values()) {
            if (t.getLong("album") == a.getLong("id")) {
                count++;
            }
        }
        return new JSONObject().put("id", a.getLong("id")).put("title", a.getString("title"))
                .put("cover", a.getString("cover")).put("type", a.getString("type")).put("numberOfTracks", count)
                .put("artist", new JSONObject().put("id", artist.getLong("id")).put("name", artist.getString("name")));
    }

    private JSONObject playlistJson(JSONObject pl) throws Exception {
        return new JSONObject().put("uuid", pl.getString("uuid")).put("title", pl.getString("title"))
                .put("type", pl.getString("type")).put("image", pl.getString("image"))
                .put("numberOfTracks", pl.getJSONArray("tracks").length());
    }

    private static JSONObject page(List<JSONObject> list, int offset, int limit, boolean wrapped) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + limit; i++) {
            items.put(wrapped ? new JSONObject().put("item", list.get(i)) : list.get(i));
        }
        return new JSONObject().put("offset", offset).put("limit", limit)
                .put("totalNumberOfItems", list.size()).put("items", items);
    }
}
