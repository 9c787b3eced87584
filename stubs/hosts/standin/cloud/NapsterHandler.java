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
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Napster (Rhapsody) web API v1 under its prefix (e.g. /napster/v1): the small catalogue of
 * napster-catalogue.json beside this file (genres, artists, albums, tracks, playlists, posts; tests may add
 * tracks with {@link #track}), answered in the shapes the app reads and computed from the request (paging by
 * limit/offset, search by name, a genre's lists, an artist's albums and similar artists, an artist's or a track's station),
 * and the lists of one user (library tracks, favourites, stations, playlists with their tracks) that the
 * {@code me/...} calls read and change, for the access token {@link #token} only (others get 401). Catalogue
 * calls need the {@code apikey} parameter. Not the real service.
 */
public class NapsterHandler implements HttpHandler {

    /**
     * Only this one token opens the me/... calls, for a single user, unlike the real service,
     * which issues OAuth access tokens to each user who signs in.
     */
    public String token = "token-1";
    public final Map<String, JSONObject> tracks = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> artists = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> catalogPlaylists = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> posts = new LinkedHashMap<String, JSONObject>();
    public final JSONArray genres = new JSONArray();
    public final Map<String, JSONObject> library = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> favorites = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> stations = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONObject> playlists = new LinkedHashMap<String, JSONObject>();
    public final Map<String, JSONArray> playlistTracks = new LinkedHashMap<String, JSONArray>();
    /** The number of the last playlist made: a new one takes the next number no playlist holds. */
    private int playlistNumber = 0;

    /** An empty catalogue (tests add tracks). */
    public NapsterHandler() {
    }

    /** The catalogue of a data file such as stubs/hosts/standin/cloud/napster-catalogue.json. */
    public NapsterHandler(File data) throws Exception {
        JSONObject c = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        for (JSONObject g : each(c.getJSONArray("genres"))) {
            JSONObject genre = entry(g);
            JSONArray subs = new JSONArray();
            for (JSONObject s : each(g.getJSONArray("subGenres"))) {
                subs.put(entry(s));
            }
            genres.put(genre.put("subGenres", subs));
        }
        for (JSONObject a : each(c.getJSONArray("artists"))) {
            artists.put(a.getString("id"), a);
        }
        for (JSONObject a : each(c.getJSONArray("albums"))) {
            JSONObject artist = artists.get(a.getString("artist"));
            String genreId = a.getString("genre");
            JSONObject album = new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
                    .put("artist", ref(artist)).put("released", a.getLong("released")).put("label", a.getString("label"))
                    .put("genres", new JSONObject().put("ids", new JSONArray().put(genreId))
                            .put("names", new JSONArray().put(genreName(genreId))))
                    .put("tracks", new JSONArray());
            albums.put(album.getString("id"), album);
            for (String id : strings(a.getJSONArray("tracks"))) {
                JSONObject t = find(c.getJSONArray("tracks"), id);
                JSONObject track = new JSONObject().put("id", id).put("name", t.getString("name"))
                        .put("duration", t.getInt("duration")).put("artist", ref(artist))
                        .put("album", new JSONObject().put("id", album.getString("id")).put("name", album.getString("name")));
                tracks.put(id, track);
                album.getJSONArray("tracks").put(track);
            }
        }
        for (JSONObject p : each(c.getJSONArray("playlists"))) {
            catalogPlaylists.put(p.getString("id"), p);
        }
        for (JSONObject p : each(c.getJSONArray("posts"))) {
            JSONObject post = new JSONObject().put("id", p.getString("id")).put("name", p.getString("name"))
                    .put("title", p.getString("name")).put("date", p.getLong("date")).put("genre", p.getString("genre"))
                    .put("imageUrl", "")
                    .put("tags", new JSONArray().put(new JSONObject().put("type", "WEB").put("text", p.getString("body"))));
            JSONArray lists = new JSONArray();
            for (String id : strings(p.getJSONArray("playlists"))) {
                lists.put(new JSONObject().put("id", id).put("name", catalogPlaylists.get(id).getString("name")));
            }
            JSONArray postAlbums = new JSONArray();
            for (String id : strings(p.getJSONArray("albums"))) {
                postAlbums.put(albums.get(id));
            }
            posts.put(post.getString("id"), post.put("playlists", lists).put("albums", postAlbums));
        }
    }

    /** The catalogue of napster-catalogue.json (the tests run from the project's folder). */
    public static NapsterHandler withCatalogue() throws Exception {
        return new NapsterHandler(new File("stubs/hosts/standin/cloud/napster-catalogue.json"));
    }

    /** Adds a catalogue track (and its album). */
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
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        try {
            if ("me".equals(p[0])) {
                if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    StandInCloud.send(ex, 401, "");
                    return;
                }
                me(ex, method, p, q);
                return;
            }
            // Only the presence of apikey is checked and any value passes, unlike the real
            // service, which refuses keys it did not issue.
            if (!q.containsKey("apikey")) {
                StandInCloud.send(ex, 401, "");
                return;
            }
            Object answer = catalogue(p, q);
            if (answer == null) {
                StandInCloud.send(ex, 404, "");
            } else {
                StandInCloud.send(ex, 200, answer.toString());
            }
        } catch (Exception e) {
            StandInCloud.send(ex, 500, String.valueOf(e));
        }
    }

    /** A catalogue answer: an object, a page of a list, or null (not found). */
    private Object catalogue(String[] p, Map<String, String> q) throws Exception {
        String kind = p[0];
        String id = p.length > 1 ? p[1] : "";
        String sub = p.length > 2 ? join(p, 2) : "";
        switch (kind) {
            case "tracks":
                return id.equals("top") ? page(tracks.values(), q) : tracks.get(id);
            case "albums":
                if (id.equals("new")) {
                    return page(byRelease(albums.values()), q);
                } else if (id.equals("top")) {
                    return page(albums.values(), q);
                }
                return sub.equals("tracks") && albums.containsKey(id) ? albums.get(id).getJSONArray("tracks") : albums.get(id);
            case "artists":
                return id.equals("top") ? page(artistList(null), q) : artist(id, sub, q);
            case "genres":
                return id.isEmpty() ? genres : genre(id, sub, q);
            case "posts":
                return id.equals("featured") ? page(posts.values(), q) : posts.get(id);
            case "playlists":
                // the catalogue's playlists, and the users' own (public) ones
                return catalogPlaylists.containsKey(id) ? trackList(catalogPlaylists.get(id).getJSONArray("tracks"))
                        : playlists.containsKey(id) ? trackList(playlistTracks.containsKey(id) ? playlistTracks.get(id) : new JSONArray())
                        : null;
            case "stations": {
                // an artist's station (or a track's: its artist's) plays the artist's tracks
                String artistId = tracks.containsKey(id) && tracks.get(id).has("artist")
                        ? tracks.get(id).getJSONObject("artist").getString("id") : id;
                JSONArray t = new JSONArray();
                for (JSONObject track : tracks.values()) {
                    if (track.has("artist") && track.getJSONObject("artist").getString("id").equals(artistId)) {
                        t.put(track);
                    }
                }
                return t;
            }
            case "search":
                return page(search(q.get("q"), q.get("type")), q);
            default:
                return null;
        }
    }

    private Object artist(String id, String sub, Map<String, String> q) throws Exception {
        JSONObject a = artists.get(id);
        if (a == null) {
            return null;
        }
        switch (sub) {
            case "":
                return new JSONObject().put("id", id).put("name", a.getString("name")).put("genre", a.getJSONObject("genre"));
            case "bio":
                return new JSONObject().put("bio", a.getString("bio"));
            case "albums": {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject album : albums.values()) {
                    if (album.has("artist") && album.getJSONObject("artist").getString("id").equals(id)) {
                        list.add(album);
                    }
                }
                return page(list, q);
            }
            case "tracks/top": {
                List<JSONObject> list = new ArrayList<JSONObject>();
                for (JSONObject track : tracks.values()) {
                    if (track.has("artist") && track.getJSONObject("artist").getString("id").equals(id)) {
                        list.add(track);
                    }
                }
                return page(list, q);
            }
            case "similar": {
                JSONArray similar = new JSONArray();
                for (String other : strings(a.getJSONArray("similar"))) {
                    similar.put(ref(artists.get(other)));
                }
                return new JSONObject().put("name", a.getString("name")).put("genre", a.getJSONObject("genre"))
                        .put("primaryArtists", similar);
            }
            default:
                return null;
        }
    }

    private Object genre(String id, String sub, Map<String, String> q) throws Exception {
        JSONObject genre = null;
        for (JSONObject g : each(genres)) {
            if (g.getString("id").equals(id)) {
                genre = g;
            }
            for (JSONObject s : each(g.getJSONArray("subGenres"))) {
                if (s.getString("id").equals(id)) {
                    genre = s;
                }
            }
        }
        if (genre == null) {
            return null;
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        switch (sub) {
            case "":
                return genre;
            case "albums/new":
            case "albums/top":
                for (JSONObject album : (sub.equals("albums/new") ? byRelease(albums.values()) : albums.values())) {
                    if (album.has("genres") && strings(album.getJSONObject("genres").getJSONArray("ids")).contains(id)) {
                        list.add(album);
                    }
                }
                return page(list, q);
            case "artists/top":
                return page(artistList(id), q);
            case "stations":
                for (JSONObject artist : artistList(id)) {
                    list.add(new JSONObject().put("id", artist.getString("id")).put("name", artist.getString("name")));
                }
                return page(list, q);
            case "tracks/top":
                for (JSONObject track : tracks.values()) {
                    JSONObject album = track.has("album") ? albums.get(track.getJSONObject("album").getString("id")) : null;
                    if (album != null && album.has("genres")
                            && strings(album.getJSONObject("genres").getJSONArray("ids")).contains(id)) {
                        list.add(track);
                    }
                }
                return page(list, q);
            case "posts":
                for (JSONObject post : posts.values()) {
                    if (post.getString("genre").equals(id)) {
                        list.add(post);
                    }
                }
                return page(list, q);
            case "playlists":
                for (JSONObject playlist : catalogPlaylists.values()) {
                    if (playlist.getString("genre").equals(id)) {
                        list.add(new JSONObject().put("id", playlist.getString("id")).put("name", playlist.getString("name")));
                    }
                }
                return page(list, q);
            default:
                return null;
        }
    }

    /** Names holding the query (any case) of one type: track, album, artist or playlist. */
    private List<JSONObject> search(String query, String type) throws Exception {
        String needle = query == null ? "" : java.net.URLDecoder.decode(query, "UTF-8").toLowerCase();
        Iterable<JSONObject> pool = "album".equals(type) ? albums.values() : "artist".equals(type) ? artistList(null)
                : "playlist".equals(type) ? catalogPlaylists.values() : tracks.values();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject item : pool) {
            if (item.getString("name").toLowerCase().contains(needle)) {
                found.add("playlist".equals(type)
                        ? new JSONObject().put("id", item.getString("id")).put("name", item.getString("name")) : item);
            }
        }
        return found;
    }

    private void me(HttpExchange ex, String method, String[] p, Map<String, String> q) throws Exception {
        if (p.length == 5 && p[1].equals("library") && p[2].equals("albums")) {
            // the library's tracks of one album
            JSONArray t = new JSONArray();
            for (JSONObject track : library.values()) {
                if (track.has("album") && track.getJSONObject("album").getString("id").equals(p[3])) {
                    t.put(track);
                }
            }
            StandInCloud.send(ex, 200, t.toString());
            return;
        }
        if (p[1].equals("playlists") && p.length == 4 && p[3].equals("tracks")) {
            playlistTracks(ex, method, p[2]);
            return;
        }
        Map<String, JSONObject> list = p[1].equals("library") ? library
                : p[1].equals("favorites") ? favorites
                : p[1].equals("stations") ? stations
                : p[1].equals("playlists") ? playlists : null;
        int idAt = p[1].equals("library") ? 3 : 2;
        if (list == null) {
            StandInCloud.send(ex, 404, "");
        } else if ("GET".equals(method) && p.length == idAt) {
            List<JSONObject> items = new ArrayList<JSONObject>();
            for (JSONObject item : list.values()) {
                // favourites of one type: tracks are the ones with an album
                if (list != favorites || q.get("type") == null || q.get("type").equals("track") == item.has("album")) {
                    items.add(item);
                }
            }
            StandInCloud.send(ex, 200, page(items, q).toString());
        } else if ("GET".equals(method)) {
            answer(ex, list.get(p[idAt]));
        } else if ("POST".equals(method)) {
            JSONObject body = new JSONObject(StandInCloud.body(ex));
            JSONObject item;
            if (body.has("name")) {
                do {
                    playlistNumber++;
                } while (playlists.containsKey("mp." + playlistNumber));
                item = new JSONObject().put("id", "mp." + playlistNumber).put("name", body.getString("name"));
            } else {
                String id = body.getString("id");
                item = tracks.containsKey(id) ? tracks.get(id)
                        : albums.containsKey(id) ? albums.get(id)
                        : artists.containsKey(id) ? new JSONObject().put("id", id).put("name", artists.get(id).getString("name") + " Radio")
                        : new JSONObject().put("id", id);
            }
            list.put(item.getString("id"), item);
            StandInCloud.send(ex, 200, item.toString());
        } else if ("DELETE".equals(method) && p.length > idAt) {
            playlistTracks.remove(p[idAt]);
            StandInCloud.send(ex, list.remove(p[idAt]) != null ? 200 : 404, "");
        } else {
            StandInCloud.send(ex, 405, "");
        }
    }

    /** A user playlist's tracks: GET reads them, POST {"id"} or {"ids"} adds, PUT {"ids"} sets them all, DELETE empties it. */
    private void playlistTracks(HttpExchange ex, String method, String id) throws Exception {
        if (!playlists.containsKey(id)) {
            StandInCloud.send(ex, 404, "");
            return;
        }
        JSONArray ids = playlistTracks.containsKey(id) ? playlistTracks.get(id) : new JSONArray();
        if ("POST".equals(method)) {
            JSONObject body = new JSONObject(StandInCloud.body(ex));
            for (String t : body.has("ids") ? strings(body.getJSONArray("ids")) : Collections.singletonList(body.getString("id"))) {
                ids.put(t);
            }
        } else if ("PUT".equals(method)) {
            ids = new JSONObject(StandInCloud.body(ex)).getJSONArray("ids");
        } else if ("DELETE".equals(method)) {
            ids = new JSONArray();
        }
        playlistTracks.put(id, ids);
        StandInCloud.send(ex, 200, trackList(ids).toString());
    }

    private JSONArray trackList(JSONArray ids) throws Exception {
        JSONArray t = new JSONArray();
        for (String id : strings(ids)) {
            if (tracks.containsKey(id)) {
                t.put(tracks.get(id));
            }
        }
        return t;
    }

    private List<JSONObject> artistList(String genreId) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject a : artists.values()) {
            if (genreId == null || a.getJSONObject("genre").getString("id").equals(genreId)) {
                list.add(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name")).put("genre", a.getJSONObject("genre")));
            }
        }
        return list;
    }

    private static List<JSONObject> byRelease(Iterable<JSONObject> items) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject item : items) {
            list.add(item);
        }
        Collections.sort(list, (a, b) -> Long.compare(b.optLong("released"), a.optLong("released")));
        return list;
    }

    private static JSONArray page(Iterable<JSONObject> items, Map<String, String> q) {
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : Integer.MAX_VALUE;
        int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
        JSONArray out = new JSONArray();
        int i = 0;
        for (JSONObject item : items) {
            if (i >= offset && out.length() < limit) {
                out.put(item);
            }
            i++;
        }
        return out;
    }

    private String genreName(String id) throws Exception {
        for (JSONObject g : each(genres)) {
            if (g.getString("id").equals(id)) {
                return g.getString("name");
            }
        }
        return "";
    }

    /** A genre as the browse pages read it: its id also in genres[0], and in links[0] for its posts. */
    private static JSONObject entry(JSONObject g) throws Exception {
        JSONObject self = new JSONObject().put("id", g.getString("id")).put("name", g.getString("name"));
        return new JSONObject().put("id", g.getString("id")).put("name", g.getString("name"))
                .put("genres", new JSONArray().put(self)).put("links", new JSONArray().put(self));
    }

    private static JSONObject ref(JSONObject artist) throws Exception {
        return new JSONObject().put("id", artist.getString("id")).put("name", artist.getString("name"));
    }

    private static JSONObject find(JSONArray array, String id) throws Exception {
        for (JSONObject o : each(array)) {
            if (o.getString("id").equals(id)) {
                return o;
            }
        }
        throw new IllegalArgumentException("no " + id);
    }

    private static List<JSONObject> each(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    private static String join(String[] p, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < p.length; i++) {
            sb.append(i > from ? "/" : "").append(p[i]);
        }
        return sb.toString();
    }

    private static void answer(HttpExchange ex, JSONObject item) throws IOException {
        if (item == null) {
            StandInCloud.send(ex, 404, "");
        } else {
            StandInCloud.send(ex, 200, item.toString());
        }
    }
}
