package com.galsaza.view.pagesmsccontent.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.tidal.TrackListAdapter3;
import com.galsaza.api.tidal.TidalLoginManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.browse3.TidalWhatsNewFragment;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.cloud.StandInCloud;
import standin.cloud.TidalHandler;
import standin.speaker.StandInSpeaker;

/**
 * TIDAL from the music home's tile (TidalInitFragment, as openTidal starts it), against a
 * stand-in speaker that holds the sign-in and the cloud stand-in's TIDAL API: signing in with a
 * wrong and a right password, and What's New's tracks playing on the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalJobsTest {

    private StandInSpeaker speaker;
    private StandInCloud cloud;
    private MusicContentPagersActivity activity;
    private String uuid;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Den");
        cloud = new StandInCloud().with("/tidal", new TidalHandler()).start();
        System.setProperty("tidal.api.base", cloud.url("/tidal"));
        System.setProperty("tidal.image.base", cloud.url("/images"));
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        WAApplication.instance.currentDevice = SpeakerSetup.find("Den", speaker);
        uuid = WAApplication.instance.currentDevice.uuid;
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("tidal.api.base");
        System.clearProperty("tidal.image.base");
        SpeakerSetup.stop(speaker);
    }

    private static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    private void openTidal() {
        TidalInitFragment.needsReload = true;
        FragmentUtils.replaceFragment(activity, R.id.vfrag, new TidalInitFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String playing() throws Exception {
        String hex = new JSONObject(SpeakerSetup.ask(speaker, "getPlayerStatus")).getString("Title");
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, "UTF-8");
    }

    /** Job 1: not signed in opens the login page; a wrong password is refused, the right one opens home. */
    @Test
    public void signInRefusesAWrongPasswordAndOpensHome() throws Exception {
        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalLoginFragment));
        Fragment login = shown();
        ((EditText) login.getView().findViewById(R.id.veditname)).setText("listener@example.com");
        ((EditText) login.getView().findViewById(R.id.veditpwd)).setText("nope");
        login.getView().findViewById(R.id.vconfirm).performClick();
        assertTrue(idleUntil(() -> ShadowToast.getLatestToast() != null));
        assertTrue(shown() instanceof TidalLoginFragment);

        ((EditText) login.getView().findViewById(R.id.veditpwd)).setText("tidal123");
        login.getView().findViewById(R.id.vconfirm).performClick();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
    }

    /** Jobs 2 and 8: signed in, home opens What's New; a track tapped plays its list on the speaker. */
    @Test
    public void whatsNewTrackPlaysOnTheSpeaker() throws Exception {
        final LoginResult[] signedIn = new LoginResult[1];
        new TidalLoginManager().login(uuid, "Tidal", "listener@example.com", PasswordEncoder.encode("tidal123", '\u1e00'), "",
                new TidalLoginManager.TidalLoginListener() {
                    public void onSuccess(LoginResult result) {
                        signedIn[0] = result;
                    }

                    public void onFailure(Throwable error) {
                    }
                });
        assertTrue(idleUntil(() -> signedIn[0] != null));

        openTidal();
        assertTrue(idleUntil(() -> shown() instanceof TidalHomeFragment));
        ListView menu = (ListView) shown().getView().findViewById(R.id.content_view);
        menu.performItemClick(null, menu.getHeaderViewsCount(), 0);
        assertTrue(idleUntil(() -> shown() instanceof TidalWhatsNewFragment));

        final ListView tracks = (ListView) shown().getView().findViewById(R.id.vgrid_tracks);
        assertTrue(idleUntil(() -> tracks.getAdapter() != null && tracks.getAdapter().getCount() > 0));
        final String first = ((TrackListAdapter3) tracks.getAdapter()).getTracks().get(0).title;
        tracks.getAdapter().getView(0, null, tracks).performClick();
        assertTrue(idleUntil(() -> first.equals(playing())));
    }
}
