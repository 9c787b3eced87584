package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the voice services' sign-in hosts (Login with Amazon for Alexa, Baidu OAuth for
 * DuerOS): the authorisation page (GET .../ap/oa or .../oauth/2.0/authorize) hands out a code for
 * the client_id it was asked for by redirecting to the request's redirect_uri with code and scope;
 * the token endpoint (POST .../auth/o2/token or .../oauth/2.0/token) turns a code it handed out,
 * with that client_id and the client_secret it was given, into an access and a refresh token.
 * Anything else answers 400 {"error":"invalid_grant"}.
 */
public class OAuthHandler implements HttpHandler {

    /** The client secret each client id must send with its code. */
    public final Map<String, String> clients = new ConcurrentHashMap<String, String>();
    /** code -> client id, for codes handed out and not yet used. */
    public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** access token -> client id, for tokens issued. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final AtomicInteger serial = new AtomicInteger();

    public OAuthHandler client(String id, String secret) {
        clients.put(id, secret);
        return this;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod()) && (path.endsWith("/ap/oa") || path.endsWith("/oauth/2.0/authorize"))) {
                Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
                String client = q.get("client_id");
                if (client == null || !clients.containsKey(client) || q.get("redirect_uri") == null) {
                    StandInCloud.send(ex, 400, new JSONObject().put("error", "invalid_client").toString());
                    return;
                }
                String code = "code" + serial.incrementAndGet() + "-" + client;
                codes.put(code, client);
                String scope = q.containsKey("scope") ? q.get("scope") : "basic";
                String target = q.get("redirect_uri") + (q.get("redirect_uri").contains("?") ? "&" : "?")
                        + "code=" + code + "&scope=" + scope;
                ex.getResponseHeaders().set("Location", target);
                StandInCloud.send(ex, 302, "text/html", ("<a href=\"" + target + "\">continue</a>").getBytes("UTF-8"));
            } else if ("POST".equals(ex.getRequestMethod()) && (path.endsWith("/auth/o2/token") || path.endsWith("/oauth/2.0/token"))) {
                Map<String, String> f = StandInCloud.params(StandInCloud.body(ex));
                String code = f.get("code");
                String client = code == null ? null : codes.get(code);
                if (!"authorization_code".equals(f.get("grant_type")) || client == null || !client.equals(f.get("client_id"))
                        || !clients.get(client).equals(f.get("client_secret"))) {
                    StandInCloud.send(ex, 400, new JSONObject().put("error", "invalid_grant").toString());
                    return;
                }
                codes.remove(code);
                String access = "access-" + code;
                tokens.put(access, client);
                StandInCloud.send(ex, 200, new JSONObject().put("access_token", access).put("refresh_token", "refresh-" + code)
                        .put("token_type", "bearer").put("expires_in", 3600).toString());
            } else {
                StandInCloud.send(ex, 404, "");
            }
        } catch (org.json.JSONException e) {
            StandInCloud.send(ex, 500, "");
        }
    }
}
