/*
 * Runs the sign-in step with a StandInCloud that serves an OAuthHandler under the path published
 * in dueros.auth.server, plus a StandInSpeaker named Study. The test builds a
 * DuerosReadyInfoFragment by hand for the first device found and shows it in
 * LinkDeviceAddActivity. It then presses the page's button, requests the URL the WebView loaded
 * without following redirects, and hands the redirect to the WebView client as a finished page.
 * Finally it waits for the speaker's token to equal access- plus the code, and for the success
 * page.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.galsaza.Creative.R;
import com.galsaza.model.alexa.DeviceEntry;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.pagesmsccontent.dueros.DuerosLoginPage;
import com.galsaza.view.pagesmsccontent.dueros.DuerosLoginSuccessFragment;
import com.galsaza.view.pagesmsccontent.dueros.DuerosReadyInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.cloud.OAuthHandler;
import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * DuerOS sign-in as the add-speaker flow hands over to it (its ready page in the flow's frame):
 * sign in on the service's page, the code becomes tokens, which the speaker is given.
 */
@RunWith(RobolectricTestRunner.class)
public class DuerosSignInSetupTest {
    private StandInSpeaker speaker;
    private StandInCloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new StandInCloud().with("/baidu", new OAuthHandler().client("standin-client", "standin-secret")).start();
        System.setProperty("dueros.auth.server", cloud.url("/baidu"));
        speaker = SetupFlow.speaker("Study", null);
    }

    @After
    public void tearDown() {
        SetupFlow.stop(speaker);
        cloud.stop();
        System.clearProperty("dueros.auth.server");
    }

    @Test
    public void signingInGivesTheSpeakerItsTokens() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        // The device list fills once the speaker is found; get(0) takes the first entry.
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        DeviceInfo device = DeviceManager2.getInstance().getDevices().get(0);
        DuerosReadyInfoFragment ready = new DuerosReadyInfoFragment();
        DeviceEntry entry = new DeviceEntry(1);
        entry.device = device;
        // state is set to vlink_add_frame, the id of the flow's frame.
        entry.state = R.id.vlink_add_frame;
        ready.setLoginInfo(entry);
        ready.setLoggedIn(false);
        activity.showFragment(ready, false);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.vbtn1).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DuerosLoginPage
                && shadowOf((WebView) activity.findViewById(R.id.id_webView)).getLastLoadedUrl() != null, 10000);
        WebView web = activity.findViewById(R.id.id_webView);
        // The shadow WebView only records the URL, so the test makes the sign-in request itself;
        // with redirects off, the Location header holds the callback URL and its code.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        signIn.setInstanceFollowRedirects(false);
        String redirect = signIn.getHeaderField("Location");
        signIn.disconnect();
        // Passing the redirect URL to onPageFinished is how the page's client receives the
        // callback.
        shadowOf(web).getWebViewClient().onPageFinished(web, redirect);

        String code = Uri.parse(redirect).getQueryParameter("code");
        // Both conditions are awaited together for up to 10 seconds; the token must be the code
        // with access- in front of it.
        SetupFlow.waitFor(() -> ("access-" + code).equals(speaker.getAlexaAccessToken())
                && SetupFlow.step(activity) instanceof DuerosLoginSuccessFragment, 10000);
        assertTrue(("access-" + code).equals(speaker.getAlexaAccessToken()));
        assertTrue(SetupFlow.step(activity) instanceof DuerosLoginSuccessFragment);
    }
}
