package com.galsaza.api.qobuz;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzItem;
import com.galsaza.model.qobuz.QobuzUser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app keeps of Qobuz: the signed-in account (kept in prefs, keyed by the speaker it
 * signed in on), the streaming quality (1 MP3 320, 2 CD, 3/4 hi-res), the catalogue's genre list
 * and the genres the user picked to filter by (ids joined with ",").
 */
public class PlayerManager {

    /** What the last playlist load found: the ids of the playlists the user owns. */
    public static class State {
        public List<String> playlistIds = new ArrayList<String>();
    }

    private static PlayerManager instance;

    private QobuzUser currentUser;
    private String currentUserKey;
    private final State state = new State();
    private List<QobuzItem> genreList = new ArrayList<QobuzItem>();

    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return WAApplication.instance.getSharedPreferences("qobuz", Context.MODE_PRIVATE);
    }

    private static String deviceKey() {
        return WAApplication.instance.currentDevice == null ? "" : WAApplication.instance.currentDevice.uuid;
    }

    public void saveUser(QobuzUser user) {
        prefs().edit().putString("user_" + user.deviceId, new Gson().toJson(user)).apply();
    }

    /** The account last signed in on the current speaker, or null. */
    public QobuzUser getSavedUser() {
        String json = prefs().getString("user_" + deviceKey(), null);
        return json == null ? null : new Gson().fromJson(json, QobuzUser.class);
    }

    public void setCurrentUser(QobuzUser user) {
        currentUser = user;
        currentUserKey = deviceKey();
    }

    /** The signed-in account (an empty one when nobody is signed in). */
    public QobuzUser getUserInfo() {
        if (currentUser == null || !deviceKey().equals(currentUserKey)) {
            QobuzUser saved = getSavedUser();
            currentUser = saved != null ? saved : new QobuzUser();
            currentUserKey = deviceKey();
        }
        return currentUser;
    }

    /** The account signed in on the speaker at that address (the current speaker's). */
    public QobuzUser getUserInfo(String ip) {
        return getUserInfo();
    }

    public QobuzUser getLoginInfo() {
        return getUserInfo();
    }

    public QobuzUser getDeviceInfo() {
        return getUserInfo();
    }

    /** Forgets the account of the current speaker. */
    public void clearUser() {
        prefs().edit().remove("user_" + deviceKey()).apply();
        currentUser = null;
    }

    public int getQuality() {
        return prefs().getInt("quality", 2);
    }

    public void setQuality(int quality) {
        prefs().edit().putInt("quality", quality).apply();
    }

    public State getState() {
        return state;
    }

    public List<QobuzItem> getGenreList() {
        return genreList;
    }

    public void setGenreList(List<QobuzItem> genres) {
        genreList = genres;
    }

    public String getSelectedGenreIds() {
        return prefs().getString("genre_ids", "");
    }

    public void setSelectedGenreIds(String ids) {
        prefs().edit().putString("genre_ids", ids).apply();
    }
}
