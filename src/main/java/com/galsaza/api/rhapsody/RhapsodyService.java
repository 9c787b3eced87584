/*
 * Sends account commands to a speaker through DeviceChannel and turns its text answers into
 * objects for callbacks. Each method builds a colon-joined command from the service prefix, asks
 * the speaker named by uuid, and parses the answer. Any channel failure goes straight to the
 * caller's onFailure. One shared instance comes from getInstance and keeps no state of its own.
 * Logout also drops the speaker's entry from AccountManager.
 */
package com.galsaza.api.rhapsody;

import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.rhapsody.LoginResult;
import com.galsaza.model.rhapsody.RhapsodyLoginResult;
import com.galsaza.service.DeviceChannel;

import org.json.JSONObject;

/**
 * Signs the speaker in to and out of Napster and asks it who is signed in. The speaker holds the session:
 * commands "&lt;service&gt;:login:&lt;user&gt;:&lt;password as encoded&gt;:&lt;extra&gt;", "&lt;service&gt;:logout"
 * and "&lt;service&gt;:getUserInfo" (answer {"msg": "Auto_Define" when signed in, "not login", "action timeout";
 * name, accessToken, restricted}). The sign-in answers {"status", "message"}, both set when it refused.
 */
public class RhapsodyService {

    public interface RhapsodyUserCallback {
        void onSuccess(AccountStatus status);

        void onFailure(Throwable error);
    }

    public interface RhapsodyLoginCallback {
        void onSuccess(LoginResult result);

        void onFailure(Throwable error);
    }

    private static RhapsodyService instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RhapsodyService getInstance() {
        if (instance == null) {
            instance = new RhapsodyService();
        }
        return instance;
    }

    public void getUserInfo(String uuid, String service, final RhapsodyUserCallback callback) {
        DeviceChannel.ask(uuid, service + ":getUserInfo", new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                // An answer that is not a JSON object makes this constructor throw, so onSuccess
                // is not reached for it from here.
                JSONObject json = new JSONObject(text);
                AccountStatus status = new AccountStatus();
                status.msg = json.optString("msg");
                // When the answer has no state, it falls back to msg, so {"msg":"not login"} gives
                // state "not login". userName falls back to name the same way, and missing strings
                // become "".
                status.state = json.optString("state", status.msg);
                status.name = json.optString("name");
                status.userName = json.optString("userName", status.name);
                status.data = json.optString("accessToken");
                status.restricted = json.optBoolean("restricted");
                // Only an exact "Auto_Define" counts as signed in; "not login", "action timeout"
                // or a missing msg ("") all give false.
                status.loggedIn = "Auto_Define".equals(status.msg);
                callback.onSuccess(status);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public void login(String uuid, String service, String user, String password, String extra,
                      final RhapsodyLoginCallback callback) {
        DeviceChannel.ask(uuid, service + ":login:" + user + ":" + password + ":" + extra, new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) throws Exception {
                JSONObject json = new JSONObject(text);
                RhapsodyLoginResult result = new RhapsodyLoginResult();
                result.status = json.optString("status");
                result.message = json.optString("message");
                // A refused sign-in still arrives here as success, so callers must check status
                // and message.
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    public void logout(final String uuid, String service, final RhapsodyLoginCallback callback) {
        DeviceChannel.ask(uuid, service + ":logout", new DeviceChannel.Answer() {
            @Override
            public void onAnswer(String text) {
                // The cached account is dropped as soon as the speaker answers, whatever the text,
                // and before the callback runs.
                AccountManager.getInstance().remove(uuid);
                RhapsodyLoginResult result = new RhapsodyLoginResult();
                // The raw answer is kept unparsed as status, and message is left unset.
                result.status = text;
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
