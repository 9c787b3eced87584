/*
 * Serves Qobuz 0.2 method paths from a catalogue file loaded once. Favourites, subscriptions and
 * created or changed playlists are kept only in memory, so they are lost when the process stops.
 * Unlike Qobuz, it accepts any user_auth_token that starts with "qb-" without checking it. It
 * derives the user id from the token's digits and gives every user the same catalogue purchases.
 * The images it names are single-colour PNGs it draws itself. A playlist owner's login is asked of
 * the listed speakers instead of coming from an account store.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Qobuz JSON API 0.2 under its prefix (e.g. /qobuz), serving the small catalogue
 * of qobuz-catalogue.json beside this file: featured albums by type (filtered by genre_ids),
 * album/get, similar albums (same genre), artists, similar artists, search, genres, featured
 * playlists, and per user (the user_auth_token the stand-in speaker hands out at sign-in, "qb-…")
 * the favourites, own and subscribed playlists it is told to keep and the catalogue's purchases.
 * Pages are cut by offset and limit. User requests without a "qb-" token answer 401. The pictures it
 * names (covers, artists, booklets) are its own: images/KIND/ID.png, one plain colour per kind.
 */
public class QobuzHandler implements HttpHandler {

    private final JSONObject catalogue;
    private final Map<String, JSONObject> albums = new LinkedHashMap<String, JSONObject>();
    private final Map<Long, JSONObject> tracks = new LinkedHashMap<Long, JSONObject>();
    private final Map<Long, String> albumOfTrack = new HashMap<Long, String>();
    private final Map<Long, JSONObject> artists = new LinkedHashMap<Long, JSONObject>();
    private final Map<String, JSONObject> playlists = new LinkedHashMap<String, JSONObject>();
    /** token -> type (tracks, albums, artists) -> ids */
    private final Map<String, Map<String, List<String>>> favorites = new HashMap<String, Map<String, List<String>>>();
    /** token -> subscribed playlist ids */
    private final Map<String, List<String>> subscribed = new HashMap<String, List<String>>();
    private int playlistCounter = 9100;
    /** token -> login of the accounts the speakers signed in, as they told it */
    private final Map<String, String> logins = new HashMap<String, String>();
    /** this handler's own address (http://host:port/prefix), under which it serves the pictures it names */
    private volatile String base = "";
    /** the speakers (host:port) whose Qobuz sign-in hands out the tokens */
    private final List<String> speakers = new ArrayList<String>();

    public QobuzHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/qobuz-catalogue.json"));
    }

    public QobuzHandler(File data) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONArray a = catalogue.getJSONArray("artists");
        for (int i = 0; i < a.length(); i++) {
            artists.put(a.getJSONObject(i).getLong("id"), a.getJSONObject(i));
        }
        a = catalogue.getJSONArray("albums");
        for (int i = 0; i < a.length(); i++) {
            JSONObject album = a.getJSONObject(i);
            albums.put(album.getString("id"), album);
            JSONArray t = album.getJSONArray("tracks");
            for (int j = 0; j < t.length(); j++) {
                tracks.put(t.getJSONObject(j).getLong("id"), t.getJSONObject(j).put("track_number", j + 1));
                albumOfTrack.put(t.getJSONObject(j).getLong("id"), album.getString("id"));
            }
        }
        a = catalogue.getJSONArray("playlists");
        for (int i = 0; i < a.length(); i++) {
            playlists.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
        }
    }

    /** The speakers that sign accounts in (their token is what the app sends): a playlist's owner is named by their login. */
    public synchronized QobuzHandler signInsOf(String... speakerHosts) {
        speakers.addAll(Arrays.asList(speakerHosts));
        return this;
    }

    /** The login the token was handed out for, as the speaker that signed it in answers Qobuz:getUserInfo; else the token. */
    private String login(String token) {
        // Qobuz knows each account's login itself. Here the name is fetched over HTTP from every
        // listed speaker's Qobuz:getUserInfo on each call, and a found name is remembered. When no
        // speaker claims the token, the token itself becomes the owner name.
        for (String host : speakers) {
            try (java.util.Scanner in = new java.util.Scanner(new java.net.URL("http://" + host
                    + "/httpapi.asp?command=Qobuz:getUserInfo").openStream(), "UTF-8").useDelimiter("\\A")) {
                JSONObject info = new JSONObject(in.next());
                if (token.equals(info.optString("user_auth_token"))) {
                    logins.put(token, info.getString("name"));
                }
            } catch (Exception e) {
                // a speaker that does not answer signed nobody in
            }
        }
        return logins.containsKey(token) ? logins.get(token) : token;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            base = "http://" + ex.getRequestHeaders().getFirst("Host") + path.substring(0, path.indexOf('/', 1));
            path = path.substring(path.indexOf('/', 1) + 1);
            if (path.startsWith("images/")) {
                StandInCloud.send(ex, 200, "image/png", picture(path.split("/")[1]));
                return;
            }
            Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
            String token = q.containsKey("user_auth_token") ? q.get("user_auth_token") : "";
            boolean userCall = path.startsWith("favorite/") || path.startsWith("purchase/") || path.startsWith("playlist/getUser")
                    || path.matches("playlist/(create|addTracks|update|delete|subscribe|unsubscribe)");
            // Only the "qb-" prefix is checked. Any string of that form counts as a signed-in
            // user, where Qobuz would reject tokens it never issued.
            if (userCall && !token.startsWith("qb-")) {
                reply(ex, 401, new JSONObject().put("status", "error").put("message", "User authentication is required"));
                return;
            }
            JSONObject answer = answer(path, q, token);
            if (answer == null) {
                reply(ex, 404, new JSONObject().put("status", "error").put("message", "No such method " + path));
            } else {
                reply(ex, 200, answer);
            }
        } catch (Exception e) {
            StandInCloud.send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> q, String token) throws Exception {
        int offset = num(q.get("offset"), 0);
        int limit = num(q.get("limit"), 50);
        String query = q.containsKey("query") ? q.get("query").toLowerCase() : "";
        List<String> genreIds = q.containsKey("genre_ids") ? Arrays.asList(q.get("genre_ids").split(",")) : null;
        switch (path) {
            case "genre/list": {
                return new JSONObject().put("genres", page(catalogue.getJSONArray("genres"), 0, 100));
            }
            case "album/getFeatured": {
                JSONArray list = new JSONArray();
                for (JSONObject album : albums.values()) {
                    boolean typed = album.getJSONArray("featured").toString().contains("\"" + q.get("type") + "\"");
                    if (typed && (genreIds == null || genreIds.contains("" + album.getInt("genre")))) {
                        list.put(album(album, false));
                    }
                }
                return new JSONObject().put("albums", page(list, offset, limit));
            }
            case "album/get": {
                JSONObject album = albums.get(q.get("album_id"));
                return album == null ? null : album(album, true);
            }
            case "album/getSimilar": {
                JSONObject of = albums.get(q.get("album_id"));
                String genre = of != null ? "" + of.getInt("genre") : q.get("genre_id");
                JSONArray list = new JSONArray();
                for (JSONObject album : albums.values()) {
                    if (("" + album.getInt("genre")).equals(genre) && album != of) {
                        list.put(album(album, false));
                    }
                }
                return new JSONObject().put("albums", page(list, offset, limit));
            }
            case "artist/getFeatured": {
                JSONArray list = new JSONArray();
                for (JSONObject artist : artists.values()) {
                    list.put(artist(artist));
                }
                return new JSONObject().put("artists", page(list, offset, limit));
            }
            case "artist/get": {
                JSONObject artist = artists.get((long) num(q.get("artist_id"), -1));
                if (artist == null) {
                    return null;
                }
                JSONArray list = new JSONArray();
                for (JSONObject album : albums.values()) {
                    if (album.getLong("artist") == artist.getLong("id")) {
                        list.put(album(album, false));
                    }
                }
                return artist(artist).put("biography", new JSONObject().put("content", artist.getString("biography")))
                        .put("albums", page(list, offset, limit));
            }
            case "artist/getSimilarArtists": {
                JSONArray list = new JSONArray();
                for (JSONObject artist : artists.values()) {
                    if (artist.getLong("id") != num(q.get("artist_id"), -1)) {
                        list.put(artist(artist));
                    }
                }
                return new JSONObject().put("artists", page(list, offset, limit));
            }
            case "catalog/search":
            case "album/search":
            case "track/search":
            case "artist/search":
            case "playlist/search": {
                JSONArray a = new JSONArray();
                JSONArray t = new JSONArray();
                JSONArray r = new JSONArray();
                JSONArray p = new JSONArray();
                for (JSONObject album : albums.values()) {
                    if (album.getString("title").toLowerCase().contains(query)) {
                        a.put(album(album, false));
                    }
                }
                for (Long id : tracks.keySet()) {
                    if (tracks.get(id).getString("title").toLowerCase().contains(query)) {
                        t.put(track(id));
                    }
                }
                for (JSONObject artist : artists.values()) {
                    if (artist.getString("name").toLowerCase().contains(query)) {
                        r.put(artist(artist));
                    }
                }
                for (JSONObject playlist : playlists.values()) {
                    // the public ones and the account's own
                    if (playlist.getString("name").toLowerCase().contains(query) && (playlist.getBoolean("public")
                            || playlist.getJSONObject("owner").getString("id").equals(userId(token)))) {
                        p.put(playlist(playlist, false));
                    }
                }
                JSONObject result = new JSONObject();
                String only = path.startsWith("catalog") ? "" : path.substring(0, path.indexOf('/'));
                if (only.isEmpty() || only.equals("album")) result.put("albums", page(a, offset, limit));
                if (only.isEmpty() || only.equals("track")) result.put("tracks", page(t, offset, limit));
                if (only.isEmpty() || only.equals("artist")) result.put("artists", page(r, offset, limit));
                if (only.isEmpty() || only.equals("playlist")) result.put("playlists", page(p, offset, limit));
                return result;
            }
            case "favorite/getUserFavorites": {
                String type = q.get("type");
                JSONArray list = new JSONArray();
                for (String id : favorites(token, type)) {
                    if (type.equals("tracks")) {
                        list.put(track(Long.parseLong(id)));
                    } else if (type.equals("albums")) {
                        list.put(album(albums.get(id), false));
                    } else {
                        list.put(artist(artists.get(Long.parseLong(id))));
                    }
                }
                return new JSONObject().put(type, page(list, offset, limit));
            }
            case "favorite/create":
            case "favorite/delete": {
                for (String key : new String[]{"track_ids", "album_ids", "artist_ids"}) {
                    if (q.containsKey(key)) {
                        List<String> ids = favorites(token, key.substring(0, key.indexOf('_')) + "s");
                        for (String id : q.get(key).split(",")) {
                            ids.remove(id);
                            if (path.endsWith("create")) {
                                ids.add(id);
                            }
                        }
                    }
                }
                return new JSONObject().put("status", "success");
            }
            // Purchases are read from the catalogue file and are the same for every token, not
            // kept per account as on Qobuz.
            case "purchase/getUserPurchases": {
                JSONObject bought = catalogue.getJSONObject("purchases");
                JSONArray albumList = new JSONArray();
                JSONArray trackList = new JSONArray();
                for (int i = 0; i < bought.getJSONArray("albums").length(); i++) {
                    albumList.put(album(albums.get(bought.getJSONArray("albums").getString(i)), false));
                }
                for (int i = 0; i < bought.getJSONArray("tracks").length(); i++) {
                    trackList.put(track(bought.getJSONArray("tracks").getLong(i)));
                }
                return new JSONObject().put("albums", page(albumList, offset, limit)).put("tracks", page(trackList, offset, limit));
            }
            case "playlist/getFeatured": {
                JSONArray list = new JSONArray();
                for (JSONObject playlist : playlists.values()) {
                    if (playlist.getJSONObject("owner").getString("id").equals("qobuz")) {
                        list.put(playlist(playlist, false));
                    }
                }
                return new JSONObject().put("playlists", page(list, offset, limit));
            }
            case "playlist/getUserPlaylists": {
                JSONArray list = new JSONArray();
                for (JSONObject playlist : playlists.values()) {
                    if (playlist.getJSONObject("owner").getString("id").equals(userId(token))
                            || subscribed(token).contains(playlist.getString("id"))) {
                        list.put(playlist(playlist, false));
                    }
                }
                return new JSONObject().put("playlists", page(list, offset, limit));
            }
            case "playlist/get": {
                JSONObject playlist = playlists.get(q.get("playlist_id"));
                return playlist == null ? null : playlist(playlist, true);
            }
            case "playlist/create": {
                JSONObject playlist = new JSONObject().put("id", "" + (playlistCounter++)).put("name", q.get("name"))
                        .put("owner", new JSONObject().put("id", userId(token)).put("name", login(token)))
                        .put("public", "true".equals(q.get("is_public"))).put("collaborative", "true".equals(q.get("is_collaborative")))
                        .put("tracks", new JSONArray());
                if (q.containsKey("album_id") && albums.containsKey(q.get("album_id"))) {
                    JSONArray t = albums.get(q.get("album_id")).getJSONArray("tracks");
                    for (int i = 0; i < t.length(); i++) {
                        playlist.getJSONArray("tracks").put(t.getJSONObject(i).getLong("id"));
                    }
                }
                addTracks(playlist, q.get("track_ids"));
                playlists.put(playlist.getString("id"), playlist);
                return playlist(playlist, false);
            }
            case "playlist/addTracks":
            case "playlist/update":
            case "playlist/delete":
            case "playlist/subscribe":
            case "playlist/unsubscribe": {
                JSONObject playlist = playlists.get(q.get("playlist_id"));
                if (playlist == null) {
                    return null;
                }
                if (path.endsWith("addTracks")) {
                    addTracks(playlist, q.get("track_ids"));
                } else if (path.endsWith("update")) {
                    playlist.put("name", q.get("name")).put("public", "true".equals(q.get("is_public")))
                            .put("collaborative", "true".equals(q.get("is_collaborative")));
                } else if (path.endsWith("delete")) {
                    playlists.remove(q.get("playlist_id"));
                } else if (path.endsWith("unsubscribe")) {
                    subscribed(token).remove(q.get("playlist_id"));
                } else {
                    subscribed(token).remove(q.get("playlist_id"));
                    subscribed(token).add(q.get("playlist_id"));
                }
                return new JSONObject().put("status", "success");
            }
            default:
                return null;
        }
    }

    /** The user id the stand-in speaker gives the account of this token. */
    private static String userId(String token) {
        // The id is the number after "qb-" modulo 1000000, so qb-12345678 gives 345678. Qobuz
        // assigns account ids itself rather than deriving them from the token.
        return token.startsWith("qb-") ? String.valueOf(Long.parseLong(token.substring(3)) % 1000000) : "";
    }

    private List<String> favorites(String token, String type) {
        Map<String, List<String>> byType = favorites.get(token);
        if (byType == null) {
            byType = new HashMap<String, List<String>>();
            favorites.put(token, byType);
        }
        List<String> ids = byType.get(type);
        if (ids == null) {
            ids = new ArrayList<String>();
            byType.put(type, ids);
        }
        return ids;
    }

    private List<String> subscribed(String token) {
        List<String> ids = subscribed.get(token);
        if (ids == null) {
            ids = new ArrayList<String>();
            subscribed.put(token, ids);
        }
        return ids;
    }

    private static void addTracks(JSONObject playlist, String ids) throws Exception {
        if (ids != null && !ids.isEmpty()) {
            for (String id : ids.split(",")) {
                playlist.getJSONArray("tracks").put(Long.parseLong(id));
            }
        }
    }

    private JSONObject genre(int id) throws Exception {
        JSONArray g = catalogue.getJSONArray("genres");
        for (int i = 0; i < g.length(); i++) {
            if (g.getJSONObject(i).getInt("id") == id) {
                return g.getJSONObject(i);
            }
        }
        return new JSONObject().put("id", id);
    }

    private JSONObject album(JSONObject a, boolean withTracks) throws Exception {
        JSONObject artist = artists.get(a.getLong("artist"));
        long duration = 0;
        JSONArray items = new JSONArray();
        JSONArray t = a.getJSONArray("tracks");
        for (int i = 0; i < t.length(); i++) {
            duration += t.getJSONObject(i).getLong("duration");
            items.put(new JSONObject().put("id", t.getJSONObject(i).getLong("id")).put("title", t.getJSONObject(i).getString("title"))
                    .put("duration", t.getJSONObject(i).getLong("duration")).put("track_number", i + 1)
                    .put("performer", new JSONObject().put("id", artist.getLong("id")).put("name", artist.getString("name"))));
        }
        JSONObject json = new JSONObject().put("id", a.getString("id")).put("title", a.getString("title"))
                .put("artist", new JSONObject().put("id", artist.getLong("id")).put("name", artist.getString("name")))
                .put("image", new JSONObject().put("large", base + "/images/covers/" + a.getString("id") + ".png"))
                .put("genre", genre(a.getInt("genre"))).put("tracks_count", t.length()).put("media_count", 1)
                .put("duration", duration).put("maximum_bit_depth", a.getInt("bits")).put("maximum_sampling_rate", a.getDouble("rate"))
                .put("hires", a.getBoolean("hires")).put("release_date_original", a.getString("released"))
                .put("released_at", java.time.LocalDate.parse(a.getString("released")).toEpochDay() * 86400L)
                .put("label", new JSONObject().put("name", a.getString("label")));
        if (a.has("booklet")) {
            json.put("goodies", new JSONArray().put(new JSONObject().put("url", base + "/" + a.getString("booklet"))));
        }
        if (withTracks) {
            json.put("tracks", new JSONObject().put("total", items.length()).put("items", items));
        }
        return json;
    }

    private JSONObject track(long id) throws Exception {
        JSONObject t = tracks.get(id);
        JSONObject album = albums.get(albumOfTrack.get(id));
        JSONObject artist = artists.get(album.getLong("artist"));
        return new JSONObject().put("id", id).put("title", t.getString("title")).put("duration", t.getLong("duration"))
                .put("track_number", t.getInt("track_number")).put("hires", album.getBoolean("hires"))
                .put("performer", new JSONObject().put("id", artist.getLong("id")).put("name", artist.getString("name")))
                .put("album", new JSONObject().put("id", album.getString("id")).put("title", album.getString("title"))
                        .put("image", new JSONObject().put("large", base + "/images/covers/" + album.getString("id") + ".png"))
                        .put("genre", genre(album.getInt("genre"))));
    }

    private JSONObject artist(JSONObject a) throws Exception {
        int count = 0;
        for (JSONObject album : albums.values()) {
            if (album.getLong("artist") == a.getLong("id")) {
                count++;
            }
        }
        return new JSONObject().put("id", a.getLong("id")).put("name", a.getString("name")).put("albums_count", count)
                .put("image", new JSONObject().put("large", base + "/images/artists/" + a.getLong("id") + ".png"));
    }

    private JSONObject playlist(JSONObject p, boolean withTracks) throws Exception {
        JSONArray ids = p.getJSONArray("tracks");
        JSONArray items = new JSONArray();
        JSONArray images = new JSONArray();
        long duration = 0;
        for (int i = 0; i < ids.length(); i++) {
            JSONObject track = track(ids.getLong(i));
            items.put(track);
            duration += track.getLong("duration");
            if (images.length() < 4) {
                images.put(track.getJSONObject("album").getJSONObject("image").getString("large"));
            }
        }
        JSONObject json = new JSONObject().put("id", p.getString("id")).put("name", p.getString("name")).put("owner", p.getJSONObject("owner"))
                .put("images", images).put("tracks_count", ids.length()).put("duration", duration)
                .put("is_public", p.getBoolean("public")).put("is_collaborative", p.getBoolean("collaborative"));
        if (withTracks) {
            json.put("tracks", new JSONObject().put("total", items.length()).put("items", items));
        }
        return json;
    }

    /** A picture of one colour per kind (album covers, artists, booklets): a 64-pixel square PNG. */
    private static byte[] picture(String kind) throws IOException {
        // Only the kind segment of images/KIND/ID.png is used, so every picture of a kind is the
        // same flat colour whatever the id, where Qobuz serves the actual cover, portrait or
        // booklet.
        int rgb = kind.equals("covers") ? 0x296D9C : kind.equals("artists") ? 0xB55929 : 0x5A8E39;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) {
            image.setRGB(i % 64, i / 64, rgb);
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static JSONObject page(JSONArray all, int offset, int limit) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            items.put(all.get(i));
        }
        return new JSONObject().put("total", all.length()).put("offset", offset).put("limit", limit).put("items", items);
    }

    private static int num(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    private static void reply(HttpExchange ex, int code, JSONObject json) throws Exception {
        StandInCloud.send(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
