/*
 * Talks to the support ticket server through HttpClient. fetchTicketFields GETs the field list and
 * turns it into CustomField objects with their CustomFieldOption choices before calling the
 * TicketCallback. createTicket POSTs prepared ticket JSON and passes the raw answer on.
 */
package com.galsaza.feedback;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.utils.http.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The support ticket server: lists the ticket fields and creates tickets. Its address is the
 * setting "feedback.server" (a system property).
 */
public class FeedbackApi {

    public interface TicketCallback {
        void onSuccess(List<CustomField> fields);

        void onError(Throwable error);
    }

    static String server() {
        // When the property is not set, the server is "", so requests go to a bare path such as
        // "/api/v2/ticket_fields.json".
        return System.getProperty("feedback.server", "");
    }

    /** GET ticket_fields.json: {"ticket_fields":[{"id","title","custom_field_options":[{"id","name","value"}]}]}. */
    public static void fetchTicketFields(final TicketCallback callback) {
        HttpClient.get(server() + "/api/v2/ticket_fields.json", new HttpClient.Callback<String>() {
            @Override
            public void onSuccess2(String result) {
                final List<CustomField> fields = new ArrayList<CustomField>();
                try {
                    JSONArray array = new JSONObject(result).getJSONArray("ticket_fields");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        // id and title are required: if either is missing on any field, getLong or
                        // getString throws, and the whole list fails through onError.
                        CustomField field = new CustomField(item.getLong("id"), item.getString("title"));
                        JSONArray options = item.optJSONArray("custom_field_options");
                        // A field without "custom_field_options" keeps an empty option list. In an
                        // option, id defaults to 0, but name and value must be present.
                        for (int j = 0; options != null && j < options.length(); j++) {
                            JSONObject option = options.getJSONObject(j);
                            field.getOptions().add(new CustomFieldOption(option.optLong("id"),
                                    option.getString("name"), option.getString("value")));
                        }
                        fields.add(field);
                    }
                } catch (Exception e) {
                    // Parse failures go through onError2 so that both kinds of failure reach the
                    // caller's onError the same way.
                    onError2(e);
                    return;
                }
                callback.onSuccess(fields);
            }

            @Override
            public void onError2(Exception exp) {
                callback.onError(exp);
            }
        });
    }

    /** POST tickets.json with the ticket JSON; the callback gets the server's answer as text. */
    public static void createTicket(String ticketJson, HttpClient.Callback callback) {
        // The body is sent as given, and the null argument is passed to HttpClient unchanged.
        HttpClient.postText(server() + "/api/v2/tickets.json", callback, null, ticketJson);
    }
}
