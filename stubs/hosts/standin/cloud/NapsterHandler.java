package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Napster (Rhapsody) web API v1: a small catalog (tracks, albums with their tracks, genres)
 * given by the test, and the lists of one user (library tracks, favourites, stations, playlists) that the
 * {@code me/...} calls read and change, for the access token {@link #token} only (others get 401). Catalog
 * calls need the {@code apikey} parameter. Not the real service.
 */
public class NapsterHandler implements HttpHandler {

    public String token = "token-1";
    public final Map<String, JSONObject> tracks = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
    public final JSONArray genres = new JSONArray();
    public final Map<String, JSONObject> library = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> favorites = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> stations = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> playlists = new LinkedHashMap<String, JSONObject>();

    /** Adds a catalog track (and its album). */
    public JSONObject track(String id, String name, String albumId, String albumName) throws Exception {
        JSONObject album = albums.get(albumId);
        if (album == null) {
            album = new JSONObject().put("id", albumId).put("name", albumName).put("tracks", new JSONArray());
            albums.put(albumId, album);
        }
        JSONObject track = new JSONObject().put("id", id).put("name", name)
                .put("album", new JSONObject().put("id", albumId).put("name", albumName));
        tracks.put(id, track);
        album.getJSONArray("tracks").put(track);
        return track;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        String[] p = path.substring(path.indexOf("/v1/") + 4).split("/");
        try {
            if ("me".equals(p[0])) {
                if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    StandInCloud.send(ex, 401, "");
                    return;
                }
                me(ex, method, p);
                return;
            }
            if (!StandInCloud.params(ex.getRequestURI().getRawQuery()).containsKey("apikey")) {
                StandInCloud.send(ex, 401, "");
                return;
            }
            if (p[0].equals("tracks") && p.length == 2) {
                answer(ex, tracks.get(p[1]));
            } else if (p[0].equals("tracks") && p[1].equals("top")) {
                StandInCloud.send(ex, 200, new JSONArray(tracks.values()).toString());
            } else if (p[0].equals("albums") && p.length == 2) {
                answer(ex, albums.get(p[1]));
            } else if (p[0].equals("albums") && p.length == 3 && albums.containsKey(p[1])) {
                StandInCloud.send(ex, 200, albums.get(p[1]).getJSONArray("tracks").toString());
            } else if (p[0].equals("genres") && p.length == 1) {
                StandInCloud.send(ex, 200, genres.toString());
            } else {
                StandInCloud.send(ex, 404, "");
            }
        } catch (Exception e) {
            StandInCloud.send(ex, 500, String.valueOf(e));
        }
    }

    private void me(HttpExchange ex, String method, String[] p) throws Exception {
        Map<String, JSONObject> list = p[1].equals("library") ? library
                : p[1].equals("favorites") ? favorites
                : p[1].equals("stations") ? stations
                : p[1].equals("playlists") ? playlists : null;
        int idAt = p[1].equals("library") ? 3 : 2;
        if (list == null) {
            StandInCloud.send(ex, 404, "");
        } else if ("GET".equals(method) && p.length == idAt) {
            StandInCloud.send(ex, 200, new JSONArray(list.values()).toString());
        } else if ("GET".equals(method)) {
            answer(ex, list.get(p[idAt]));
        } else if ("POST".equals(method)) {
            JSONObject body = new JSONObject(StandInCloud.body(ex));
            JSONObject item;
            if (body.has("name")) {
                item = new JSONObject().put("id", "mp." + (playlists.size() + 1)).put("name", body.getString("name"));
            } else {
                String id = body.getString("id");
                item = tracks.containsKey(id) ? tracks.get(id)
                        : albums.containsKey(id) ? albums.get(id) : new JSONObject().put("id", id);
            }
            list.put(item.getString("id"), item);
            StandInCloud.send(ex, 200, item.toString());
        } else if ("DELETE".equals(method) && p.length > idAt) {
            StandInCloud.send(ex, list.remove(p[idAt]) != null ? 200 : 404, "");
        } else {
            StandInCloud.send(ex, 405, "");
        }
    }

    private static void answer(HttpExchange ex, JSONObject item) throws IOException {
        if (item == null) {
            StandInCloud.send(ex, 404, "");
        } else {
            StandInCloud.send(ex, 200, item.toString());
        }
    }
}
