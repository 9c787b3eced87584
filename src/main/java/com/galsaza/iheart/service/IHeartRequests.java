package com.galsaza.iheart.service;

import android.content.Context;

import com.galsaza.api.iheart.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.model.iheart.SkipCounts;
import com.galsaza.utils.http.HttpClient;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the iHeartRadio web API for the account signed in on the current speaker (its
 * profileId and sessionId, from AccountManager). The API's address is a setting: the system
 * property "iheart.api.base", else the preference "base" of "iheart_api".
 */
public class IHeartRequests {

    public interface ListCallback<T> {
        void onSuccess(List<T> list, boolean hasNextPage);

        void onFailure(Throwable error);
    }

    public interface KeyedListCallback<T, K> {
        void onSuccess(K key, List<T> list, boolean hasNextPage);

        void onFailure(K key, Throwable error);
    }

    public interface KeyedValueCallback<K> {
        void onSuccess(K key, String value, boolean cached);

        void onFailure(Throwable error, K key);
    }

    public interface FavoritesCallback {
        void onSuccess(List list, boolean complete);

        void onFailure(Exception e);
    }

    public static abstract class ResultCallback {
        public abstract void onSuccess(Object result);

        public void onFailure(Throwable error) {
        }
    }

    /** Favourite stations by speaker uuid, as last read. */
    private static final Map<String, List> favorites = Collections.synchronizedMap(new HashMap<String, List>());

    public static String getBaseUrl() {
        String base = System.getProperty("iheart.api.base");
        if (base == null || base.length() == 0) {
            base = WAApplication.instance.getSharedPreferences("iheart_api", Context.MODE_PRIVATE)
                    .getString("base", "https://api.iheart.com");
        }
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String session(String deviceUuid) {
        IHeartUserInfo user = deviceUuid == null ? AccountManager.getInstance().getUserInfo()
                : AccountManager.getInstance().getUserInfo(deviceUuid);
        String profileId = user == null ? "" : user.profileId;
        String sessionId = user == null ? "" : user.sessionId;
        return "profileId=" + profileId + "&sessionId=" + sessionId;
    }

    private static String currentUuid() {
        return WAApplication.instance.currentDevice == null ? null : WAApplication.instance.currentDevice.uuid;
    }

    /** Skips left today and on the station: a SkipCounts handed to onSuccess. */
    public static void getSkipCounts(String stationId, String songId, String hostId, final ResultCallback callback) {
        String url = getBaseUrl() + "/api/v1/subscription/getStationSkips?" + session(currentUuid())
                + "&stationId=" + stationId + "&songId=" + songId + "&hostId=" + hostId;
        HttpClient.get(url, new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    SkipCounts counts = new SkipCounts();
                    counts.dailySkipsLeft = json.optInt("dailySkipsRemaining", 0);
                    counts.stationSkipsLeft = json.optInt("stationSkipsRemaining", 0);
                    callback.onSuccess(counts);
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp);
            }
        });
    }

    /** The favourite stations as last read for the speaker, of the type its callers asked for. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getCachedFavorites(String deviceUuid) {
        List list = deviceUuid == null ? null : favorites.get(deviceUuid);
        return list == null ? new ArrayList<T>() : new ArrayList<T>(list);
    }

    /** The element type a callback was declared with (ListCallback&lt;FavoriteItem&gt;). */
    private static Type elementType(Object callback) {
        for (Type t : callback.getClass().getGenericInterfaces()) {
            if (t instanceof ParameterizedType) {
                return ((ParameterizedType) t).getActualTypeArguments()[0];
            }
        }
        return Map.class;
    }

    /**
     * Reads the favourite stations of the speaker's account, a page at a time, into the type the
     * callback was declared with; the list is kept for getCachedFavorites.
     */
    public static <T> void getFavoriteStations(final String deviceUuid, int limit, int offset, boolean cached,
                                               final ListCallback<T> callback) {
        if (cached && favorites.containsKey(deviceUuid)) {
            callback.onSuccess(IHeartRequests.<T>getCachedFavorites(deviceUuid), false);
            return;
        }
        final Type type = elementType(callback);
        String url = getBaseUrl() + "/api/v1/profile/getFavorites?" + session(deviceUuid)
                + "&limit=" + limit + "&offset=" + offset;
        HttpClient.get(url, new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONArray array = json.optJSONArray("favorites");
                    List<T> list = new ArrayList<T>();
                    Gson gson = new Gson();
                    for (int i = 0; array != null && i < array.length(); i++) {
                        list.add((T) gson.fromJson(array.getJSONObject(i).toString(), type));
                    }
                    favorites.put(deviceUuid, list);
                    callback.onSuccess(list, json.optBoolean("hasMore", false));
                } catch (Exception e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onError2(Exception exp) {
                callback.onFailure(exp);
            }
        });
    }

    private static void changeFavorite(String action, String stationType, String stationId, HttpClient.Callback callback) {
        String uuid = currentUuid();
        List<HttpClient.NameValue> args = new ArrayList<HttpClient.NameValue>();
        for (String pair : session(uuid).split("&")) {
            String[] kv = pair.split("=", 2);
            args.add(new HttpClient.NameValue(kv[0], kv.length > 1 ? kv[1] : ""));
        }
        args.add(new HttpClient.NameValue("stationType", stationType));
        args.add(new HttpClient.NameValue("stationId", stationId));
        if (uuid != null) {
            favorites.remove(uuid);
        }
        HttpClient.post(getBaseUrl() + "/api/v1/profile/" + action, callback, null, args);
    }

    /** Adds a custom or podcast station (type as the caller names it) to the favourites. */
    public static void addFavorite(String stationType, String stationId, HttpClient.Callback callback) {
        changeFavorite("addFavorites", stationType, stationId, callback);
    }

    /** Adds a live station to the favourites. */
    public static void addFavoriteLive(String stationId, HttpClient.Callback callback) {
        changeFavorite("addFavorites", "LR", stationId, callback);
    }

    public static void deleteFavorite(String stationType, String stationId, HttpClient.Callback callback) {
        changeFavorite("deleteFavorites", stationType, stationId, callback);
    }
}
