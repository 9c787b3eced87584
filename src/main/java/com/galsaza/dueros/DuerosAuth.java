/*
 * Links a speaker to a second voice service in the same shape as the Alexa flow, but fills
 * AlexaConfig and AlexaLinkResult instead. getProfile reads the device profile through the same
 * getAlexaProfile HTTP command. exchangeAuthCode posts the code grant to its own token server, and
 * setAccessToken sends the tokens with the same device command. getUserInfo reads link status over
 * the DLNA channel. Unlike the Alexa path, getProfile applies no endpoint mapping.
 */
package com.galsaza.dueros;

import android.util.Log;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.service.ConnectionManager;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.utils.http.HttpClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DuerosAuth {


    /**
     * A null deviceInfo or uuid reports -301, which is the same code as a failed command. A
     * missing channel reports -302, so the codes differ from the Alexa version.
     */
    public static void getUserInfo(DeviceInfo deviceInfo, String getCommand, final DuerosUserInfoCallback callback) {
        if (deviceInfo != null && deviceInfo.uuid != null) {
            DeviceChannel mDlnaDmr = ConnectionManager.getInstance().getChannel(deviceInfo.uuid);
            if (mDlnaDmr != null) {
                mDlnaDmr.sendCommand(getCommand, new DlnaCallback() {
                    @Override
                    public void onSuccess(Map results) {
                        if (callback != null) {
                            // The reply map's "Result" entry carries the status JSON. With no
                            // callback registered, the reply is not parsed.
                            String s = results.get("Result").toString();
                            Log.i("SPEAKER-UI", "Dueros getUserInfo  onSuccess: " + s);
                            AlexaLinkResult r = parseUserInfo(s);
                            callback.onSuccess(r);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.i("SPEAKER-UI", "dueros getUserInfo  onFailure: " + error.getLocalizedMessage());
                        if (callback != null) {
                            callback.onError(-301, new Exception("Get User Info Failed."));
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError(-302, new Exception("dlna service is null"));
                }
            }
        } else {
            if (callback != null) {
                callback.onError(-301, new Exception("dlna service is null"));
            }
        }
    }

    /**
     * Any reply without "msg", or one that is not JSON, yields "not login" before setStatus runs.
     */
    private static AlexaLinkResult parseUserInfo(String msgs) {
        AlexaLinkResult r = new AlexaLinkResult();
        try {
            JSONObject obj = new JSONObject(msgs);
            if (obj.has("msg")) {
                r.message = obj.getString("msg");
            } else {
                r.message = "not login";
            }

        } catch (JSONException e) {
            e.printStackTrace();
            r.message = "not login";
        }
        r.setStatus(r.message);
        return r;
    }

    /**
     * Uses the Alexa profile command on the device. The config is returned on every HTTP success,
     * and HTTP failures report -300.
     */
    public static void getProfile(
            final DeviceInfo deviceInfo, final DuerosProfileCallback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getAlexaProfile", deviceInfo.ip), new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) {
                String s = (String) result;
                AlexaConfig config = new AlexaConfig();

                Log.i("SPEAKER-UI", "Dueros getProfile   onSuccess");
                // The account token goes into refreshToken whatever the device replies, so it
                // survives an empty profile.
                config.refreshToken = deviceInfo.account.token;
                if (s != null && !(s.equals("unknown command") || s.equals("Failed"))) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        // The name goes into clientId, client_id into userId and client_secret
                        // into region. exchangeAuthCode reads userId and region, so these mappings
                        // are coupled.
                        if (obj.has("name") && obj.has("client_id") && obj.has("client_secret")) {
                            config.clientId = obj.getString("name");
                            config.userId = obj.getString("client_id");
                            config.region = obj.getString("client_secret");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onSuccess(config);
                }
            }

            @Override
            public void onError2(Exception error) {
                Log.i("SPEAKER-UI", "Dueros getProfile   onFailure  : " + error.getMessage());
                if (callback != null) {
                    callback.onError(-300, error);
                }
            }
        });
    }

    /**
     * Sends the authorization_code grant with a JSON content-type header. Every failure is
     * reported as -301. A null serverConfig returns without any callback.
     */
    public static synchronized void exchangeAuthCode(
            final AlexaConfig serverConfig, final String authorizationCode, final DuerosUserInfoCallback callback) {

        if (serverConfig != null) {
            List<HttpClient.NameValue> customerHeaderList = new ArrayList<HttpClient.NameValue>();
            customerHeaderList.add(new HttpClient.NameValue("Content-Type", "application/json"));

            List<HttpClient.NameValue> postDataList = new ArrayList<HttpClient.NameValue>();
            postDataList.add(new HttpClient.NameValue("grant_type", "authorization_code"));
            postDataList.add(new HttpClient.NameValue("code", authorizationCode));
            postDataList.add(new HttpClient.NameValue("client_id", serverConfig.userId));
            postDataList.add(new HttpClient.NameValue("client_secret", serverConfig.region));

            try {
                // The redirect URI comes from alexaUrl, which getProfile does not set. A decoding
                // exception leaves redirect_uri out of the post.
                postDataList.add(new HttpClient.NameValue("redirect_uri", URLDecoder.decode(serverConfig.alexaUrl, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The token server base can be overridden through the dueros.auth.server system
            // property.
            HttpClient.post(System.getProperty("dueros.auth.server", "https://openapi.baidu.com") + "/oauth/2.0/token", new HttpClient.Callback() {
                @Override
                public void onSuccess2(Object result) {
                    String s = (String) result;

                    try {
                        JSONObject obj = new JSONObject(s);
                        AlexaLinkResult loginResult = new AlexaLinkResult();
                        // tokenKey is constant. Each token field is copied only if the reply
                        // contains it.
                        loginResult.tokenKey = "access_token";
                        if (obj.has("access_token")) {
                            loginResult.accessToken = obj.getString("access_token");
                        }
                        if (obj.has("refresh_token")) {
                            loginResult.refreshToken = obj.getString("refresh_token");
                        }
                        if (obj.has("token_type")) {
                            loginResult.tokenType = obj.getString("token_type");
                        }
                        if (obj.has("expires_in")) {
                            loginResult.expiresIn = obj.getString("expires_in");
                        }

                        // Success is reported inside the try, after every optional field has been
                        // read. A JSON parse failure therefore goes only to onError.
                        callback.onSuccess(loginResult);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onError(-301, e);
                        }
                    }
                }

                @Override
                public void onError2(Exception error) {
                    if (callback != null) {
                        callback.onError(-301, error);
                    }
                }
            }, customerHeaderList, postDataList);
        }
    }

    /**
     * Sends the same device command as the Alexa flow, so the device stores these tokens the same
     * way. The tokens are placed in the path unencoded.
     */
    public static void setAccessToken(final DeviceInfo deviceInfo, String idToken, String refreshToken, final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=setAmazonAccessToken:%s:%s", deviceInfo.ip, idToken, refreshToken), new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) {
                if (callback != null) {
                    callback.onSuccess2(result);
                }
            }

            @Override
            public void onError2(Exception error) {
                if (callback != null) {
                    callback.onError2(error);
                }
            }
        });
    }

    /**
     * onSuccess receives the parsed link status or the token result. onError carries -301 or -302.
     */
    public interface DuerosUserInfoCallback {
        void onSuccess(AlexaLinkResult config);

        void onError(int code, Exception e);
    }

    /**
     * onSuccess always receives a config on HTTP success, possibly filled only with the account
     * token.
     */
    public interface DuerosProfileCallback {
        void onSuccess(AlexaConfig config);

        void onError(int code, Exception e);
    }
}
