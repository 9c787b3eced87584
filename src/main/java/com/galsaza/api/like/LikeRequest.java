/*
 * Sends a like or unlike for a track as one GET to a configured host and reports the outcome
 * through a two-method callback. send looks up the host in the system property first and falls
 * back to the "like" preferences. It builds the query from the URL-encoded action and track id and
 * hands success or failure to the caller; sendAction only turns a numeric song id into that string
 * form.
 */
package com.galsaza.api.like;

import android.content.Context;

import com.galsaza.app.WAApplication;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import java.net.URLEncoder;

/**
 * Likes or unlikes a track ("like_song" / "unlike_song") at the service the track comes from.
 * The service's address comes from the setting "like.host" (system property, else the "like"
 * preferences).
 */
public class LikeRequest {

    public interface LikeRequestCallback {
        void onSuccess();

        void onFailure(Throwable t);
    }

    public interface Callback extends LikeRequestCallback {
    }

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public void send(String trackId, String action, final LikeRequestCallback callback) {
        String base = System.getProperty("like.host");
        if (base == null || base.length() == 0) {
            base = WAApplication.instance.getSharedPreferences("like", Context.MODE_PRIVATE).getString("host", "");
        }
        // When neither source gives a host, the failure is reported at once, on the caller's
        // thread, and no request is made.
        if (base.length() == 0) {
            callback.onFailure(new IllegalStateException("like.host is not set"));
            return;
        }
        try {
            String url = base + "/like?action=" + URLEncoder.encode(action, "UTF-8")
                    + "&trackId=" + URLEncoder.encode(trackId, "UTF-8");
            client.get(url, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String text) {
                    // Any answer the handler treats as success counts as a like; the response text
                    // is not read.
                    callback.onSuccess();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String text, Throwable t) {
                    callback.onFailure(t);
                }
            });
        } catch (Exception e) {
            // This catches the encoding exception and anything thrown while the request starts, so
            // the callback hears of it instead of the caller.
            callback.onFailure(e);
        }
    }

    public void sendAction(long songId, String action, LikeRequestCallback callback) {
        send(String.valueOf(songId), action, callback);
    }
}
