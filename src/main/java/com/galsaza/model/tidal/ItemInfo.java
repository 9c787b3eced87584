package com.galsaza.model.tidal;

import org.json.JSONObject;

/**
 * The TIDAL account the speaker is signed in with, as its getUserInfo answers: status
 * ("Auto_Define" signed in, "not login"), userId, the session token (sessionId), countryCode.
 */
public class ItemInfo {

    public String status = "";
    public String userId = "";
    public String userName = "";
    public String userDetail = "";
    public String sessionId = "";
    public String countryCode = "";
    public String coverUrl = "";
    public int quality = 0;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSession(String session) {
        this.sessionId = session;
    }

    public static ItemInfo fromJson(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        ItemInfo info = new ItemInfo();
        info.status = json.optString("msg", json.optString("status", ""));
        info.setUserId(json.optString("userId"));
        info.setSession(json.optString("sessionId"));
        info.countryCode = json.optString("countryCode");
        info.userName = json.optString("name", json.optString("username"));
        info.userDetail = json.optString("detail", info.userName);
        info.coverUrl = json.optString("coverUrl");
        info.quality = json.optInt("quality");
        return info;
    }
}
