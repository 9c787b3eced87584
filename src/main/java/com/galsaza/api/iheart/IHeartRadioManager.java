/*
 * Routes account actions to a speaker over its DeviceChannel, found by the device's uuid through
 * ConnectionManager. getUserInfo sends the query and parses the Result field of the answer into an
 * IHeartUserInfo. login sends the credentials and then calls getUserInfo to decide whether the
 * sign-in took, while logout only needs the command to succeed. A missing channel is reported at
 * once through onFailure, and nothing is sent.
 */
package com.galsaza.api.iheart;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.iheart.IHeartAccount;
import com.galsaza.model.iheart.IHeartCredentials;
import com.galsaza.model.iheart.IHeartUserInfo;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;

import org.json.JSONObject;

import java.util.Map;

/**
 * The iHeartRadio account of a speaker: the speaker holds the session, the app asks it with the
 * command "&lt;service&gt;:getUserInfo" and reads the JSON answer ({"msg": "Auto_Define" when
 * signed in, "not login" otherwise; name, sessionId, profileId, customRadio, explicitContent}).
 */
public class IHeartRadioManager {

    /**
     * Receives the parsed account, or the error from the channel lookup, the command or the
     * parsing.
     */
    public interface IHeartUserInfoCallback {
        void onSuccess(IHeartUserInfo info);

        void onFailure(Throwable ex);
    }

    /** The session the speaker answers a login or logout with. */
    public static abstract class IHeartLoginCallback {
        public abstract void onSuccess(IHeartAccount account);

        /**
         * Empty by default, so subclasses that ignore errors need not override it.
         */
        public void onFailure(Throwable ex) {
        }
    }

    private static IHeartRadioManager instance;

    /**
     * Created lazily; the method is synchronized so that concurrent first calls share one
     * instance.
     */
    public static synchronized IHeartRadioManager getInstance() {
        if (instance == null) {
            instance = new IHeartRadioManager();
        }
        return instance;
    }

    /** Asks the speaker which account it is signed in with. */
    public void getUserInfo(DeviceInfo device, String service, final IHeartUserInfoCallback callback) {
        DeviceChannel channel = device == null ? null : ConnectionManager.getInstance().getChannel(device.uuid);
        if (channel == null) {
            // The callback may be null here, unlike in login and logout, which call it without a
            // check.
            if (callback != null) {
                callback.onFailure(new IllegalStateException("no channel to the speaker"));
            }
            return;
        }
        channel.sendCommand(service + ":getUserInfo", new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                try {
                    // String.valueOf turns a missing Result into the text "null", which the JSON
                    // parser rejects, so that case goes to onFailure.
                    IHeartUserInfo info = parseUserInfo(String.valueOf(result.get("Result")));
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                } catch (Exception e) {
                    // Calls this DlnaCallback's own onFailure, which forwards to the caller; an
                    // exception thrown by the caller's onSuccess lands here too.
                    onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    public void fetchUserInfo(DeviceInfo device, String service, IHeartUserInfoCallback callback) {
        getUserInfo(device, service, callback);
    }

    /** The iHeartRadio account of the speaker with that uuid. */
    public void fetchUserInfo(String uuid, IHeartUserInfoCallback callback) {
        // getUserInfo reads only the uuid from the device, so a bare DeviceInfo carrying it is
        // enough; the service name is fixed to "iHeartRadio".
        DeviceInfo device = new DeviceInfo();
        device.setUuid(uuid);
        getUserInfo(device, "iHeartRadio", callback);
    }

    static IHeartUserInfo parseUserInfo(String text) throws Exception {
        JSONObject json = new JSONObject(text);
        IHeartUserInfo info = new IHeartUserInfo();
        // msg is also copied into message and status. Missing fields become empty strings, except
        // accountName, which falls back to name, and explicitContent, which defaults to "0".
        info.msg = json.optString("msg", "");
        info.message = info.msg;
        info.status = info.msg;
        info.name = json.optString("name", "");
        info.userName = info.name;
        info.accountName = json.optString("accountName", info.name);
        info.sessionId = json.optString("sessionId", "");
        info.profileId = json.optString("profileId", "");
        info.customRadio = json.optString("customRadio", "");
        info.explicitContent = json.optString("explicitContent", "0");
        info.extra = json.optString("extra", "");
        return info;
    }

    /**
     * Signs the speaker in (command "&lt;service&gt;:login:&lt;email&gt;:&lt;password&gt;"), then reads the
     * account it holds: onSuccess with its session when the speaker is signed in, with an account
     * without a session when it refused the sign-in; onFailure when the speaker cannot be asked.
     */
    public void login(final DeviceInfo device, final String service, final String email, final String password, String extra,
                      final IHeartLoginCallback callback) {
        DeviceChannel channel = device == null ? null : ConnectionManager.getInstance().getChannel(device.uuid);
        if (channel == null) {
            callback.onFailure(new IllegalStateException("no channel to the speaker"));
            return;
        }
        channel.sendCommand(service + ":login:" + email + ":" + password, new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                // The content of the login reply is ignored; only the follow-up getUserInfo
                // decides the outcome, so a sign-in counts only once the speaker reports itself
                // signed in.
                getUserInfo(device, service, new IHeartUserInfoCallback() {
                    public void onSuccess(IHeartUserInfo info) {
                        // Any msg other than "Auto_Define", such as "not login", yields an empty
                        // IHeartCredentials with no session, so onSuccess alone does not mean
                        // signed in; the sessionId tells.
                        if (!"Auto_Define".equals(info.msg)) {
                            callback.onSuccess(new IHeartCredentials());
                            return;
                        }
                        // The email and password are kept on the account alongside the session the
                        // speaker reported.
                        IHeartCredentials account = new IHeartCredentials();
                        account.sessionId = info.sessionId;
                        account.profileId = info.profileId;
                        account.email = email;
                        account.password = password;
                        callback.onSuccess(account);
                    }

                    public void onFailure(Throwable ex) {
                        callback.onFailure(ex);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }

    /** Signs the speaker out (command "&lt;service&gt;:logout"). */
    public void logout(DeviceInfo device, String service, final IHeartLoginCallback callback) {
        DeviceChannel channel = device == null ? null : ConnectionManager.getInstance().getChannel(device.uuid);
        if (channel == null) {
            callback.onFailure(new IllegalStateException("no channel to the speaker"));
            return;
        }
        channel.sendCommand(service + ":logout", new DlnaCallback() {
            @Override
            public void onSuccess(Map result) {
                // Only the command's success is reported; the empty IHeartAccount carries nothing
                // from the reply.
                callback.onSuccess(new IHeartAccount());
            }

            @Override
            public void onFailure(Throwable error) {
                callback.onFailure(error);
            }
        });
    }
}
