/*
 * Sends text commands to a speaker over DeviceChannel and turns its text answers into objects for
 * the caller. queryLoginStatus parses the user-info answer, login reads the code and message
 * fields, and logout hands back the raw answer after dropping the stored account for that speaker.
 * getInstance hands out one shared instance, which keeps no other state, so the calls may come in
 * any order.
 */
package com.galsaza.api.tidal;

import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.model.tidal.TidalLoginInfo;
import com.galsaza.service.DeviceChannel;

import org.json.JSONObject;

/**
 * Signs the speaker in to and out of a service and asks it who is signed in. The speaker holds
 * the session: commands "&lt;service&gt;:login:&lt;user&gt;:&lt;password as encoded&gt;:&lt;extra&gt;",
 * "&lt;service&gt;:logout" and "&lt;service&gt;:getUserInfo" (answer {"msg": "Auto_Define" when signed
 * in, "not login" otherwise; name, userId, sessionId, countryCode}). The sign-in answers
 * {"code", "message"}; code "3001" or "1002" is a refusal.
 */
public class TidalLoginManager {

    public interface TidalLoginCallback {
        void onSuccess(ItemInfo info);

        void onFailure(Throwable error);
    }

    public interface TidalLoginListener {
        void onSuccess(LoginResult result);

        void onFailure(Throwable error);
    }

    private static TidalLoginManager instance;

    /**
     * The instance is created on the first call; the method is synchronized so that two threads
     * asking at once get the same instance.
     */
    public static synchronized TidalLoginManager getInstance() {
        if (instance == null) {
            instance = new TidalLoginManager();
        }
        return instance;
    }

    public void queryLoginStatus(String uuid, String service, final TidalLoginCallback callback) {
        DeviceChannel.ask(uuid, service + ":getUserInfo", new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                // ItemInfo.fromJson may throw on a malformed answer, and that exception leaves
                // onAnswer instead of going to callback.onFailure here.
                callback.onSuccess(ItemInfo.fromJson(text));
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /**
     * Sends the same getUserInfo request, so the item info is the user-info answer.
     */
    public void getItemInfo(String uuid, String service, TidalLoginCallback callback) {
        queryLoginStatus(uuid, service, callback);
    }

    public void login(String uuid, String service, String user, String password, String extra,
                      final TidalLoginListener listener) {
        // The command is built by plain concatenation: each part goes in exactly as given, and the
        // password in the encoded form the caller supplies.
        DeviceChannel.ask(uuid, service + ":login:" + user + ":" + password + ":" + extra, new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                JSONObject json = new JSONObject(text);
                TidalLoginInfo result = new TidalLoginInfo();
                // optString yields an empty string for a missing key, so a refusal such as code
                // "3001" still arrives through onSuccess, and the listener must check code.
                result.code = json.optString("code");
                result.message = json.optString("message");
                result.status = json.optString("status");
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                listener.onFailure(error);
            }
        });
    }

    public void logout(final String uuid, String service, final TidalLoginListener listener) {
        DeviceChannel.ask(uuid, service + ":logout", new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) {
                // The stored account is removed as soon as the speaker answers, whatever the
                // answer says; a failed request leaves it in place.
                AccountManager.getInstance().removeAccount(uuid);
                LoginResult result = new LoginResult();
                // status carries the whole answer text, unparsed.
                result.status = text;
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                listener.onFailure(error);
            }
        });
    }
}
