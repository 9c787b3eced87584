package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the iHeartRadio web API under its prefix (e.g. /iheart), serving the small
 * catalogue of iheart-catalogue.json beside this file: live / custom / podcast genres, live
 * stations by genre, artist (custom) stations by genre, podcasts by category and their episodes,
 * "Perfect For" activities, recommendations, search over stations, artists, tracks and podcasts,
 * and per profile the favourites it is told to keep (add / delete; an artist's custom station is
 * kept with type ARTIST and the artist as seed, as the pages match it). It also registers clients
 * and creates accounts (an email can be taken once). Pages are cut by offset and limit.
 */
public class IHeartHandler implements HttpHandler {

    private final JSONObject catalogue;
    /** profileId -> favourites, in the order added */
    private final Map<String, List<JSONObject>> favorites = new HashMap<String, List<JSONObject>>();
    /** email -> password of the accounts made through createUser */
    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private int clients = 0;
    /** Told of each account made, so a stand-in speaker can sign it in (the service behind both is one). */
    public java.util.function.BiConsumer<String, String> onAccountCreated;

    public IHeartHandler() throws Exception {
        this(new File("stubs/hosts/standin/cloud/iheart-catalogue.json"));
    }

    public IHeartHandler(File data) throws Exception {
        catalogue = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }

    /** The profile id the stand-in speaker hands for an email (the same rule). */
    public static String profileId(String email) {
        // The id is worked out from the email's hash code, so one email always gives the same id,
        // and the session id below is built the same way; the real service assigns its own profile
        // and session ids.
        return String.valueOf(Math.abs(email.hashCode() % 100000));
    }

    /** The ids of a profile's favourites, as kept now. */
    public synchronized List<String> favoriteIds(String profileId) {
        List<String> ids = new ArrayList<String>();
        List<JSONObject> list = favorites.get(profileId);
        for (int i = 0; list != null && i < list.size(); i++) {
            ids.add(list.get(i).optString("id"));
        }
        return ids;
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String prefix = ex.getHttpContext().getPath();
        path = path.substring(prefix.length());
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(StandInCloud.params(StandInCloud.body(ex)));
        }
        int code = 200;
        String body;
        try {
            synchronized (this) {
                body = answer(path, q);
            }
            if (body == null) {
                code = 404;
                body = new JSONObject().put("error", "not found").toString();
            } else if (body.startsWith("{\"error\"")) {
                code = 400;
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private String answer(String path, Map<String, String> q) throws Exception {
        int offset = intOf(q.get("offset"), 0);
        int limit = intOf(q.get("limit"), 50);
        if (path.equals("/api/v1/account/registerClient")) {
            // Device and session ids here simply count up from 1 with each registration (d-1, c-1,
            // then d-2, c-2), unlike the real service, which issues its own ids.
            clients++;
            return new JSONObject().put("deviceId", "d-" + clients).put("sessionId", "c-" + clients).toString();
        }
        if (path.equals("/api/v1/account/createUser")) {
            String email = q.containsKey("userName") ? q.get("userName") : q.get("email");
            if (email == null || email.isEmpty() || q.get("password") == null || q.get("password").isEmpty()) {
                return accountError("Email and password are needed");
            }
            if (accounts.containsKey(email)) {
                return accountError("This email is already registered");
            }
            accounts.put(email, q.get("password"));
            if (onAccountCreated != null) {
                onAccountCreated.accept(email, q.get("password"));
            }
            return new JSONObject().put("profileId", profileId(email)).put("sessionId", "s-" + Math.abs(email.hashCode())).toString();
        }
        if (path.equals("/api/v1/subscription/getStationSkips")) {
            // Both counts are fixed at 6 and never go down, unlike the real service, where they
            // fall as the listener skips.
            return new JSONObject().put("dailySkipsRemaining", 6).put("stationSkipsRemaining", 6).toString();
        }
        if (path.equals("/api/v1/profile/getFavorites")) {
            List<JSONObject> list = favoritesOf(q);
            if (list == null) {
                return new JSONObject().put("error", "no session").toString();
            }
            JSONArray page = new JSONArray();
            for (int i = offset; i < list.size() && i < offset + limit; i++) {
                page.put(list.get(i));
            }
            return new JSONObject().put("favorites", page).put("hasMore", offset + limit < list.size()).toString();
        }
        if (path.equals("/api/v1/profile/addFavorites") || path.equals("/api/v1/profile/deleteFavorites")) {
            List<JSONObject> list = favoritesOf(q);
            String id = q.get("stationId");
            if (list == null || id == null || id.isEmpty()) {
                return new JSONObject().put("error", "no session or station").toString();
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).optString("id").equals(id)) {
                    list.remove(i);
                }
            }
            if (path.endsWith("addFavorites")) {
                JSONObject fav = favorite(q.get("stationType"), id);
                if (fav == null) {
                    return new JSONObject().put("error", "no such station").toString();
                }
                list.add(fav);
            }
            return new JSONObject().put("result", "ok").toString();
        }
        if (path.equals("/api/v1/catalog/createArtistStation")) {
            String artistId = q.get("artistId");
            if (find("artists", "id", artistId) == null) {
                return new JSONObject().put("error", "no such artist").toString();
            }
            return "c-" + artistId;
        }
        if (path.startsWith("/api/v2/content/featured/")) {
            String id = path.substring("/api/v2/content/featured/".length());
            return find("featured", "id", id) == null ? new JSONObject().put("error", "no such station").toString() : "f-" + id;
        }
        if (path.equals("/api/v2/content/liveRadioGenres")) {
            return items(catalogue.getJSONArray("liveGenres"), 0, 1000);
        }
        if (path.equals("/api/v2/content/customRadioGenres")) {
            return items(catalogue.getJSONArray("customGenres"), 0, 1000);
        }
        if (path.equals("/api/v2/content/podcastGenres")) {
            return items(catalogue.getJSONArray("podcastGenres"), 0, 1000);
        }
        if (path.equals("/api/v2/content/perfectFor")) {
            return items(catalogue.getJSONArray("perfectFor"), 0, 1000);
        }
        if (path.equals("/api/v2/content/liveStations")) {
            String genre = q.containsKey("genre") ? q.get("genre") : "";
            JSONArray out = new JSONArray();
            JSONArray all = catalogue.getJSONArray("liveStations");
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                if (genre.isEmpty() || genre.equals(s.getString("genre")) || genre.equalsIgnoreCase(genreName("liveGenres", s.getString("genre")))) {
                    out.put(station(s, "LIVE", "LIVE"));
                }
            }
            return items(out, offset, limit);
        }
        if (path.equals("/api/v2/content/customStations")) {
            String genre = q.containsKey("genreId") ? q.get("genreId") : "";
            JSONArray out = new JSONArray();
            JSONArray all = catalogue.getJSONArray("artists");
            for (int i = 0; i < all.length(); i++) {
                JSONObject a = all.getJSONObject(i);
                if (genre.isEmpty() || genre.equals(a.getString("genre"))) {
                    out.put(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
                            .put("type", "ARTIST").put("artistName", a.getString("name")));
                }
            }
            return items(out, offset, limit);
        }
        if (path.equals("/api/v2/content/podcasts")) {
            String category = q.containsKey("categoryId") ? q.get("categoryId") : "";
            JSONArray out = new JSONArray();
            JSONArray all = catalogue.getJSONArray("shows");
            for (int i = 0; i < all.length(); i++) {
                JSONObject s = all.getJSONObject(i);
                if (category.isEmpty() || category.equals(s.getString("category"))) {
                    out.put(new JSONObject().put("id", s.getString("id")).put("title", s.getString("title"))
                            .put("description", s.getString("description")).put("imageUrl", ""));
                }
            }
            return items(out, offset, limit);
        }
        if (path.startsWith("/api/v2/content/podcasts/") && path.endsWith("/episodes")) {
            String showId = path.substring("/api/v2/content/podcasts/".length(), path.length() - "/episodes".length());
            JSONObject show = find("shows", "id", showId);
            if (show == null) {
                return null;
            }
            JSONArray out = new JSONArray();
            for (int i = 1; i <= show.getInt("episodes"); i++) {
                out.put(new JSONObject().put("showId", showId).put("episodeId", showId + "-" + i)
                        .put("title", show.getString("title") + " #" + i).put("showTitle", show.getString("title")));
            }
            return items(out, offset, limit);
        }
        if (path.startsWith("/api/v2/content/artists/")) {
            JSONObject a = find("artists", "id", path.substring("/api/v2/content/artists/".length()));
            return a == null ? null : new JSONObject().put("sublabel", a.getString("description")).toString();
        }
        if (path.startsWith("/api/v2/recs/")) {
            JSONArray out = new JSONArray();
            JSONArray live = catalogue.getJSONArray("liveStations");
            JSONArray artists = catalogue.getJSONArray("artists");
            for (int i = 0; i < Math.max(live.length(), artists.length()); i++) {
                if (i < live.length()) {
                    out.put(station(live.getJSONObject(i), "LIVE", "LIVE"));
                }
                if (i < artists.length()) {
                    out.put(station(artists.getJSONObject(i), "CUSTOM", "ARTIST"));
                }
            }
            return items(out, offset, limit);
        }
        if (path.equals("/api/v2/search")) {
            String words = q.containsKey("keywords") ? q.get("keywords").toLowerCase() : "";
            String type = q.get("type");
            String list = "stations".equals(type) ? "liveStations" : "artists".equals(type) ? "artists"
                    : "tracks".equals(type) ? "tracks" : "podcasts".equals(type) ? "shows" : null;
            if (list == null) {
                return new JSONObject().put("error", "unknown search type").toString();
            }
            JSONArray out = new JSONArray();
            JSONArray all = catalogue.getJSONArray(list);
            for (int i = 0; i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                String name = o.has("name") ? o.getString("name") : o.getString("title");
                if (name.toLowerCase().contains(words) || o.optString("description").toLowerCase().contains(words)) {
                    out.put(o);
                }
            }
            return items(out, offset, limit);
        }
        return null;
    }

    /** The API answers a refused account with its messages (and no session). */
    private static String accountError(String message) throws Exception {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message))).toString();
    }

    private List<JSONObject> favoritesOf(Map<String, String> q) {
        String profile = q.get("profileId");
        String session = q.get("sessionId");
        if (profile == null || profile.isEmpty() || session == null || session.isEmpty()) {
            return null;
        }
        List<JSONObject> list = favorites.get(profile);
        if (list == null) {
            list = new ArrayList<JSONObject>();
            favorites.put(profile, list);
        }
        return list;
    }

    /** The favourite a station id stands for: a live station, an artist's custom station (c-...) or a featured one (f-...). */
    private JSONObject favorite(String type, String id) throws Exception {
        JSONObject live = find("liveStations", "id", id);
        if (live != null) {
            return new JSONObject().put("id", id).put("stationId", id).put("name", live.getString("name"))
                    .put("type", "LR").put("seedType", "").put("seedId", "").put("category", "").put("showId", "").put("artistId", "");
        }
        if (id.startsWith("c-") && find("artists", "id", id.substring(2)) != null) {
            JSONObject a = find("artists", "id", id.substring(2));
            return new JSONObject().put("id", id).put("stationId", id).put("name", a.getString("name")).put("type", "ARTIST")
                    .put("seedType", "ARTIST").put("seedId", a.getString("id")).put("category", "").put("showId", "").put("artistId", a.getString("id"));
        }
        if (id.startsWith("f-") && find("featured", "id", id.substring(2)) != null) {
            JSONObject f = find("featured", "id", id.substring(2));
            return new JSONObject().put("id", id).put("stationId", id).put("name", f.getString("name")).put("type", "CR")
                    .put("seedType", "FEATURED").put("seedId", f.getString("id")).put("category", "MOOD").put("showId", "").put("artistId", "");
        }
        JSONObject show = find("shows", "id", id);
        if (show != null) {
            return new JSONObject().put("id", id).put("stationId", id).put("name", show.getString("title")).put("type", "CT")
                    .put("seedType", "TALK").put("seedId", id).put("category", "").put("showId", id).put("artistId", "");
        }
        return null;
    }

    private JSONObject station(JSONObject o, String stationType, String contentType) throws Exception {
        return new JSONObject().put("id", o.getString("id")).put("name", o.getString("name")).put("type", stationType.toLowerCase())
                .put("stationType", stationType).put("contentType", contentType).put("link", "")
                .put("subtitle", o.optString("description")).put("description", o.optString("description"));
    }

    private String genreName(String list, String id) throws Exception {
        JSONObject g = find(list, "id", id);
        return g == null ? "" : g.getString("name");
    }

    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray a = catalogue.getJSONArray(list);
        for (int i = 0; value != null && i < a.length(); i++) {
            if (value.equals(a.getJSONObject(i).optString(key))) {
                return a.getJSONObject(i);
            }
        }
        return null;
    }

    private static String items(JSONArray all, int offset, int limit) throws Exception {
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + limit; i++) {
            page.put(all.get(i));
        }
        return new JSONObject().put("items", page).put("hasMore", offset + limit < all.length()).toString();
    }

    private static int intOf(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
