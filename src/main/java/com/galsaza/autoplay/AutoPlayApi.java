package com.galsaza.autoplay;

import com.galsaza.http.StaticHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Turns the speaker's "play automatically when networked" setting on ("1") or off ("0").
 */
public class AutoPlayApi {

    public static void setAutoPlay(String ip, String value, AsyncHttpResponseHandler handler) {
        String url = String.format("http://%s/httpapi.asp?command=setAutoPlay:%s", ip, value);
        StaticHttpClient.get(url, handler);
    }
}
