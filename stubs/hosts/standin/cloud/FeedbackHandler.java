package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the support ticket server: lists its ticket fields (GET .../api/v2/ticket_fields.json)
 * and keeps every ticket posted to .../api/v2/tickets.json, answering with the ticket and the id it
 * gave it.
 */
public class FeedbackHandler implements HttpHandler {

    public final List<JSONObject> tickets = new CopyOnWriteArrayList<JSONObject>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.endsWith("/ticket_fields.json")) {
                JSONArray fields = new JSONArray()
                        .put(field(101, "Issue Type", "Connection", "connection", "Playback", "playback"))
                        .put(field(102, "Retailer", "Online shop", "online", "Store", "store"))
                        .put(field(103, "Music Service"))
                        .put(field(104, "Description"))
                        .put(field(105, "Subject"));
                StandInCloud.send(ex, 200, new JSONObject().put("ticket_fields", fields).toString());
            } else if (path.endsWith("/tickets.json") && "POST".equals(ex.getRequestMethod())) {
                JSONObject ticket = new JSONObject(StandInCloud.body(ex)).getJSONObject("ticket");
                // The id here is 5000 plus the number of tickets kept so far, so a new handler
                // starts again at 5000, unlike the real ticket server, which assigns ticket ids
                // itself.
                ticket.put("id", 5000 + tickets.size());
                tickets.add(ticket);
                StandInCloud.send(ex, 201, new JSONObject().put("ticket", ticket).toString());
            } else {
                StandInCloud.send(ex, 404, "");
            }
        } catch (org.json.JSONException e) {
            StandInCloud.send(ex, 400, e.getMessage());
        }
    }

    private static JSONObject field(long id, String title, String... options) throws org.json.JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i + 1 < options.length; i += 2) {
            list.put(new JSONObject().put("id", id * 10 + i).put("name", options[i]).put("value", options[i + 1]));
        }
        return new JSONObject().put("id", id).put("title", title).put("custom_field_options", list);
    }
}
