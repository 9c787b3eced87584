package com.galsaza.service.feedback;

import com.galsaza.feedback.FeedbackApi;
import com.galsaza.logging.FeedbackForm;
import com.galsaza.utils.http.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a feedback form as a support ticket: the subject, the description as the comment, the
 * requester, and the issue type, music service, app and firmware as fields.
 */
public class FeedbackRequest {
    private FeedbackForm form;
    private HttpClient.Callback callback;

    public FeedbackRequest(FeedbackForm form, HttpClient.Callback callback) {
        this.form = form;
        this.callback = callback;
    }

    public void send() {
        JSONObject ticket = new JSONObject();
        try {
            ticket.put("subject", form.subject);
            ticket.put("comment", new JSONObject().put("body", form.description));
            ticket.put("requester", new JSONObject().put("name", form.name).put("email", form.email));
            ticket.put("issue_type", form.issueType);
            ticket.put("music_service", form.musicService);
            ticket.put("app_name", form.appName);
            ticket.put("app_key", form.appKey);
            ticket.put("firmware", form.firmware);
        } catch (JSONException e) {
            callback.onError2(e);
            return;
        }
        FeedbackApi.createTicket("{\"ticket\":" + ticket + "}", callback);
    }
}
