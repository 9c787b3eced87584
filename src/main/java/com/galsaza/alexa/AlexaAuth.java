/*
 * Drives voice-assistant account linking for a speaker, mostly through plain HTTP GET commands to
 * the device's httpapi.asp endpoint on its LAN address. The usual path is getProfile, which reads
 * the device's client credentials into a ServerConfig and picks a redirect URL through
 * applyEndpoint. Next, exchangeAuthCode trades an authorization code for tokens at the OAuth token
 * endpoint, and setAccessToken pushes those tokens to the device. Link status is read over the
 * device's DLNA channel by getUserInfo. The remaining methods relay language, ASR and prompt
 * commands, passing the raw reply to the caller's callback.
 */
package com.galsaza.alexa;

import android.util.Log;

import app.core.AppFlags;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.model.server.ServerConfig;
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

public class AlexaAuth {

    /**
     * Reads the device's stored profile and always answers with a ServerConfig on HTTP success,
     * even when the device has no profile, so callers must check which fields were filled. HTTP
     * failures go to onError2 unchanged.
     */
    public static void getProfile(
            final DeviceInfo deviceInfo, final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getAlexaProfile", deviceInfo.ip), new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) {
                ServerConfig config = new ServerConfig();
                String s = (String) result;
                Log.i("AMAZON_ALEXA", "getAlexaProfile   onSuccess");
                // Set before parsing, so the account token is present even when the profile reply
                // is unusable.
                config.appSecret = deviceInfo.account.token;
                // These two replies, and a null body, mean the device has no profile. The config
                // then carries only appSecret.
                if (s != null && !(s.equals("unknown command") || s.equals("Failed"))) {
                    try {
                        JSONObject obj = new JSONObject(s);
                        // All three keys are required. If any is missing, nothing else is set and
                        // applyEndpoint is skipped, leaving serverUrl unset.
                        if (obj.has("name") && obj.has("client_id") && obj.has("client_secret")) {
                            config.appKey = obj.getString("name");
                            // client_id is stored in accessToken and client_secret in deviceId.
                            // exchangeAuthCode reads them back from those same fields, so both
                            // sides must change together.
                            config.accessToken = obj.getString("client_id");
                            config.deviceId = obj.getString("client_secret");
                            applyEndpoint(config);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (callback != null) {
                    callback.onSuccess2(config);
                }
            }

            @Override
            public void onError2(Exception error) {
                Log.i("AMAZON_ALEXA", "getAlexaProfile   onFailure  : " + error.getMessage());
                if (callback != null) {
                    callback.onError2(error);
                }
            }
        });
    }

    /**
     * Chooses serverUrl by exact, case-sensitive match on appKey. Five names have their own URL
     * and any other name falls to the default, which is the same URL used for "Edge". A null
     * config is ignored.
     */
    public static void applyEndpoint(ServerConfig config) {
        if (config != null) {
            if (config.appKey.equals("jam_hx_p590")) {
                config.serverUrl = "https://a011.speaker-cloud.example/alexa.php";
            } else if (config.appKey.equals("AudClick")) {
                config.serverUrl = "https://a002.speaker-cloud.example/alexa.php";
            } else if (config.appKey.equals("Edge")) {
                config.serverUrl = "https://a000.speaker-cloud.example/alexa.php";
            } else if (config.appKey.equals("PIKA")) {
                config.serverUrl = "https://a004.speaker-cloud.example/alexa.php";
            } else if (config.appKey.equals("WB_22")) {
                config.serverUrl = "https://a003.speaker-cloud.example/alexa.php";
            } else {
                config.serverUrl = "https://a000.speaker-cloud.example/alexa.php";
            }

            // The suffix is appended after the URL lookup, so the lookup still compares the name
            // as the device reported it. A second call on the same config would append the suffix
            // again.
            if (AppFlags.beta) {
                config.appKey += "_BETA";
            }
        }
    }

    /**
     * Posts a form-encoded authorization_code grant using the credentials getProfile stored in
     * accessToken and deviceId. Parse and transport failures both report code -1001. A null
     * serverConfig does nothing and never calls back.
     */
    public static synchronized void exchangeAuthCode(
            final ServerConfig serverConfig, final String authorizationCode, final AlexaUserInfoCallback callback) {
        if (serverConfig != null) {
            List<HttpClient.NameValue> customerHeaderList = new ArrayList<HttpClient.NameValue>();
            customerHeaderList.add(new HttpClient.NameValue("Host", "api.amazon.com"));
            customerHeaderList.add(new HttpClient.NameValue("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8"));

            List<HttpClient.NameValue> postDataList = new ArrayList<HttpClient.NameValue>();
            postDataList.add(new HttpClient.NameValue("grant_type", "authorization_code"));
            postDataList.add(new HttpClient.NameValue("code", authorizationCode));
            postDataList.add(new HttpClient.NameValue("client_id", serverConfig.accessToken));
            postDataList.add(new HttpClient.NameValue("client_secret", serverConfig.deviceId));

            try {
                // The redirect URI sent is the URL-decoded serverUrl set by applyEndpoint. If
                // decoding throws, the parameter is left out of the request altogether.
                postDataList.add(new HttpClient.NameValue("redirect_uri", URLDecoder.decode(serverConfig.serverUrl, "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The token server base can be overridden with the alexa.auth.server system property;
            // otherwise the default host is used.
            HttpClient.post(System.getProperty("alexa.auth.server", "https://api.amazon.com") + "/auth/o2/token", new HttpClient.Callback() {
                @Override
                public void onSuccess2(Object result) {
                    String s = (String) result;
                    AlexaLoginResult loginResult = new AlexaLoginResult();
                    try {
                        JSONObject obj = new JSONObject(s);
                        // tokenKey is fixed. The other fields are filled only when present in the
                        // reply and stay unset otherwise.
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
                            // getString returns the value as text even when the JSON holds a
                            // number, for example 3600 becomes "3600".
                            loginResult.expiresIn = obj.getString("expires_in");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (callback != null) {
                            // Reports the same code as a transport error. The return stops the
                            // success callback from running with a half-filled result.
                            callback.onError(-1001, e);
                        }
                        return;
                    }
                    callback.onSuccess(loginResult);
                }

                @Override
                public void onError2(Exception error) {
                    if (callback != null) {
                        callback.onError(-1001, error);
                    }
                }
            }, customerHeaderList, postDataList);
        }
    }

    public static void logout(final DeviceInfo deviceInfo, final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=alexaLogOut", deviceInfo.ip), new HttpClient.Callback() {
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
     * Sends getCommand over the device's DLNA channel found by uuid. The "Result" entry of the
     * reply is parsed into link status. A missing channel reports -300 and a failed command
     * reports -301. A null deviceInfo produces no callback at all.
     */
    public static void getUserInfo(final DeviceInfo deviceInfo, String getCommand, final AlexaUserInfoCallback callback) {
        if (deviceInfo != null) {
            DeviceChannel mDlnaDmr = ConnectionManager.getInstance().getChannel(deviceInfo.uuid);
            if (mDlnaDmr != null) {
                mDlnaDmr.sendCommand(getCommand, new DlnaCallback() {
                    @Override
                    public void onSuccess(Map results) {
                        if (callback != null) {
                            // Parsing happens only when a callback exists, so with a null callback
                            // the reply is dropped unread.
                            String s = results.get("Result").toString();
                            Log.i("AMAZON_ALEXA", "getUserInfo  onSuccess: " + s);
                            AlexaLoginResult r = parseUserInfo(s);
                            callback.onSuccess(r);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Log.i("AMAZON_ALEXA", "getUserInfo  onFailure: " + error.getLocalizedMessage());
                        if (callback != null) {
                            callback.onError(-301, new Exception("Get User Info Failed."));
                        }
                    }
                });
            } else {
                if (callback != null) {
                    callback.onError(-300, new Exception("dlna service is null"));
                }
            }
        }
    }

    /**
     * Any reply without a "msg" key, or one that is not JSON, is treated as "not login". setStatus
     * then derives the status from whichever message was chosen.
     */
    private static AlexaLoginResult parseUserInfo(String msgs) {
        AlexaLoginResult r = new AlexaLoginResult();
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
     * Both tokens are inserted into the command path as they stand, separated by colons. The
     * device reply is passed back as received.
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
     * Relays the device's language query. The result is whatever the device returns,
     * uninterpreted.
     */
    public static void getLanguage(String ip,final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=alexaGetLanguage", ip), new HttpClient.Callback() {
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
     * The language code is appended after a colon as given.
     */
    public static void setLanguage(String ip,String code,final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=alexaSetLanguage:%s", ip, code), new HttpClient.Callback() {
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
     * Relays the device's ASR status reply unchanged.
     */
    public static void getAsrStatus(String ip,final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=getAsrStatus", ip), new HttpClient.Callback() {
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
     * The int code is formatted through %s, giving its decimal text, for example 1 becomes
     * "talksetPrompt:1".
     */
    public static void setPrompt(String ip,int code,final HttpClient.Callback callback) {
        HttpClient.get(String.format("http://%s/httpapi.asp?command=talksetPrompt:%s", ip, code), new HttpClient.Callback() {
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
     * Shared by exchangeAuthCode and getUserInfo. onError carries the negative codes those methods
     * pick (-1001, -300, -301).
     */
    public interface AlexaUserInfoCallback {
        void onSuccess(AlexaLoginResult config);
        void onError(int code, Exception e);
    }
}
