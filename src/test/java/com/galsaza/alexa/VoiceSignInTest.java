/*
 * Robolectric tests of AlexaAuth and DuerosAuth against a StandInCloud serving two OAuthHandler
 * endpoints and a StandInSpeaker. setUp points the alexa.auth.server and dueros.auth.server system
 * properties at the cloud's paths and makes the started speaker the app's current device. Each
 * flow reads the speaker's sign-in profile, then gets a code from the authorize endpoint without
 * following its redirect. It exchanges that code for tokens, stores them on the speaker, and
 * checks that the speaker holds them. Asynchronous callbacks write into one-element final arrays,
 * and each test waits on those with SpeakerSetup.waitUntil.
 */
package com.galsaza.alexa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.dueros.DuerosAuth;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.alexa.AlexaConfig;
import com.galsaza.model.alexa.AlexaLinkResult;
import com.galsaza.model.server.AlexaLoginResult;
import com.galsaza.model.server.ServerConfig;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.utils.http.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import standin.cloud.OAuthHandler;
import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * The sign-in hand-off the Alexa and DuerOS pages rest on: with the speaker's sign-in profile, the
 * code from the service's sign-in page is exchanged for tokens (form POST), the tokens go to the speaker, and the speaker then
 * reports itself signed in; a code the service did not hand out is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSignInTest {
    private StandInSpeaker speaker;
    private StandInCloud cloud;
    /**
     * Both handlers use the same client id and secret. Each records the tokens it issues in its
     * tokens map, which the tests inspect.
     */
    private final OAuthHandler amazon = new OAuthHandler().client("standin-client", "standin-secret");
    private final OAuthHandler baidu = new OAuthHandler().client("standin-client", "standin-secret");
    private DeviceInfo device;

    @Before
    public void setUp() throws Exception {
        // Each handler is mounted under its own path of one cloud server.
        cloud = new StandInCloud().with("/amazon", amazon).with("/baidu", baidu).start();
        System.setProperty("alexa.auth.server", cloud.url("/amazon"));
        System.setProperty("dueros.auth.server", cloud.url("/baidu"));
        // Starts a speaker named Kitchen and finds it as a DeviceInfo. Making it currentDevice
        // sets global app state shared by the whole run.
        speaker = SpeakerSetup.start("Kitchen");
        device = SpeakerSetup.find("Kitchen", speaker);
        WAApplication.instance.currentDevice = device;
    }

    @After
    public void tearDown() {
        // The speaker and cloud are stopped and both properties cleared, so later tests start
        // without them.
        SpeakerSetup.stop(speaker);
        cloud.stop();
        System.clearProperty("alexa.auth.server");
        System.clearProperty("dueros.auth.server");
    }

    /** What the WebView is sent to after signing in: the code in the redirect. */
    private static String codeFrom(String authorizeUrl) throws Exception {
        // Redirects are not followed, so the authorize reply's Location header can be read here
        // instead of being requested.
        HttpURLConnection c = (HttpURLConnection) new URL(authorizeUrl).openConnection();
        c.setInstanceFollowRedirects(false);
        String location = c.getHeaderField("Location");
        c.disconnect();
        // Takes the text after code= up to the next &, so the redirect is expected to carry
        // another parameter after the code.
        String code = location.substring(location.indexOf("code=") + 5);
        return code.substring(0, code.indexOf('&'));
    }

    @Test
    public void alexaCodeBecomesTokensOnTheSpeaker() throws Exception {
        // the speaker's sign-in profile, as the ready page fetches it
        final ServerConfig[] profile = new ServerConfig[1];
        // The profile's accessToken field holds the client id, and serverUrl holds the redirect
        // URI used to build the authorize request.
        AlexaAuth.getProfile(device, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) { profile[0] = (ServerConfig) result; }
        });
        SpeakerSetup.waitUntil(() -> profile[0] != null);
        ServerConfig config = profile[0];
        assertEquals("standin-client", config.accessToken);
        // scope alexa:all, URL-encoded, with response_type=code requests an authorization code for
        // that client.
        String code = codeFrom(System.getProperty("alexa.auth.server") + "/ap/oa?client_id=" + config.accessToken
                + "&scope=alexa%3Aall&response_type=code&redirect_uri=" + URLEncoder.encode(config.serverUrl, "UTF-8"));

        final AlexaLoginResult[] tokens = new AlexaLoginResult[1];
        // The token reply is expected to carry an access token of the form access- plus the code,
        // which the handler must list as issued.
        AlexaAuth.exchangeAuthCode(config, code, new AlexaAuth.AlexaUserInfoCallback() {
            public void onSuccess(AlexaLoginResult r) { tokens[0] = r; }
            public void onError(int c, Exception e) { }
        });
        SpeakerSetup.waitUntil(() -> tokens[0] != null);
        assertEquals("access-" + code, tokens[0].accessToken);
        assertTrue(amazon.tokens.containsKey(tokens[0].accessToken));

        final boolean[] set = new boolean[1];
        // Stores both tokens on the speaker, which is then checked directly through the
        // StandInSpeaker.
        AlexaAuth.setAccessToken(device, tokens[0].accessToken, tokens[0].refreshToken, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) { set[0] = true; }
        });
        SpeakerSetup.waitUntil(() -> set[0]);
        assertEquals(tokens[0].accessToken, speaker.getAlexaAccessToken());

        final AlexaLoginResult[] state = new AlexaLoginResult[1];
        // Once the tokens are stored, the user info query for ALEXA is expected to report the
        // status login.
        AlexaAuth.getUserInfo(device, "ALEXA", new AlexaAuth.AlexaUserInfoCallback() {
            public void onSuccess(AlexaLoginResult r) { state[0] = r; }
            public void onError(int c, Exception e) { }
        });
        SpeakerSetup.waitUntil(() -> state[0] != null);
        assertEquals("login", state[0].status);
        assertEquals("login", state[0].status);
    }

    @Test
    public void alexaTokenReplyThatIsNotJsonIsAnError() throws Exception {
        // A cloud that answers 200 with an HTML page replaces the Alexa server for this test.
        // finally stops it, and tearDown later clears the property.
        StandInCloud busy = new StandInCloud().with("/busy", ex -> StandInCloud.send(ex, 200, "<html>busy</html>")).start();
        System.setProperty("alexa.auth.server", busy.url("/busy"));
        try {
            ServerConfig config = new ServerConfig();
            config.accessToken = "standin-client";
            // The same client id and secret as the handlers' go in accessToken and deviceId;
            // serverUrl is the redirect URI.
            config.deviceId = "standin-secret";
            config.serverUrl = "http://127.0.0.1/alexa.php";
            final AlexaLoginResult[] tokens = new AlexaLoginResult[1];
            final Exception[] failed = new Exception[1];
            AlexaAuth.exchangeAuthCode(config, "code1", new AlexaAuth.AlexaUserInfoCallback() {
                public void onSuccess(AlexaLoginResult r) { tokens[0] = r; }
                public void onError(int c, Exception e) { failed[0] = e; }
            });
            // Waits for either callback so the test ends even if success came, then requires that
            // only the error path ran.
            SpeakerSetup.waitUntil(() -> tokens[0] != null || failed[0] != null);
            assertTrue(failed[0] != null && tokens[0] == null);
        } finally {
            busy.stop();
        }
    }

    @Test
    public void duerosTokenReplyThatIsNotJsonIsAnError() throws Exception {
        // The same check for DuerOS: a 200 reply that is not JSON must reach onError.
        StandInCloud busy = new StandInCloud().with("/busy", ex -> StandInCloud.send(ex, 200, "<html>busy</html>")).start();
        System.setProperty("dueros.auth.server", busy.url("/busy"));
        try {
            AlexaConfig config = new AlexaConfig();
            config.userId = "standin-client";
            config.region = "standin-secret";
            // This AlexaConfig carries the DuerOS profile: client id in userId, secret in region
            // and redirect URI in alexaUrl, matching how the authorize URL below is built.
            config.alexaUrl = "http://127.0.0.1/dueros.php";
            final Exception[] failed = new Exception[1];
            DuerosAuth.exchangeAuthCode(config, "code1", new DuerosAuth.DuerosUserInfoCallback() {
                public void onSuccess(AlexaLinkResult r) { }
                public void onError(int c, Exception e) { failed[0] = e; }
            });
            SpeakerSetup.waitUntil(() -> failed[0] != null, 10);
        } finally {
            busy.stop();
        }
    }

    @Test
    public void duerosRefusesACodeItDidNotHandOutAndTakesItsOwn() throws Exception {
        final AlexaConfig[] profile = new AlexaConfig[1];
        // The DuerOS profile comes from the speaker through its own callback type.
        DuerosAuth.getProfile(device, new DuerosAuth.DuerosProfileCallback() {
            public void onSuccess(AlexaConfig c) { profile[0] = c; }
            public void onError(int c, Exception e) { }
        });
        SpeakerSetup.waitUntil(() -> profile[0] != null);
        AlexaConfig config = profile[0];
        final AlexaLinkResult[] ok = new AlexaLinkResult[1];
        DuerosAuth.DuerosUserInfoCallback cb = new DuerosAuth.DuerosUserInfoCallback() {
            public void onSuccess(AlexaLinkResult r) { ok[0] = r; }
            public void onError(int c, Exception e) { }
        };
        // the service's refusal carries no tokens
        DuerosAuth.exchangeAuthCode(config, "made-up", cb);
        // A code the handler never issued still reaches onSuccess, with an empty access token, and
        // no token is recorded.
        SpeakerSetup.waitUntil(() -> ok[0] != null);
        assertEquals("", ok[0].accessToken);
        assertTrue(baidu.tokens.isEmpty());

        // Cleared so the next wait sees only the second exchange's result from the reused
        // callback.
        ok[0] = null;

        // Builds the authorize URL from the profile, with userId as client_id and alexaUrl encoded
        // as redirect_uri.
        String code = codeFrom(System.getProperty("dueros.auth.server") + "/oauth/2.0/authorize?client_id=" + config.userId + "&display=mobile&scope=basic&response_type=code&redirect_uri="
                + URLEncoder.encode(config.alexaUrl, "UTF-8"));
        DuerosAuth.exchangeAuthCode(config, code, cb);
        SpeakerSetup.waitUntil(() -> ok[0] != null);
        // tokenKey names the token field, and the refresh token is refresh- plus the code.
        assertEquals("access_token", ok[0].tokenKey);
        assertEquals("refresh-" + code, ok[0].refreshToken);

        final boolean[] set = new boolean[1];
        // The DuerOS tokens are expected in the same speaker field that getAlexaAccessToken reads.
        DuerosAuth.setAccessToken(device, ok[0].accessToken, ok[0].refreshToken, new HttpClient.Callback() {
            @Override
            public void onSuccess2(Object result) { set[0] = true; }
        });
        SpeakerSetup.waitUntil(() -> set[0]);
        assertEquals(ok[0].accessToken, speaker.getAlexaAccessToken());
    }
}
