/*
 * Signs in to TIDAL through TidalLoginManager against a StandInSpeaker named Kitchen, which is
 * started fresh for each test and found by name to get its uuid. status() and login() each create
 * a new Answer, make one call, and idle the main looper through SpeakerSetup.waitUntil until any
 * callback field is set. The single test runs in a fixed order because each step reads the speaker
 * state the previous one left: signed out, a refused password, an accepted one, then sign-out.
 */
package com.galsaza.api.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.LoginResult;
import com.galsaza.model.tidal.TidalLoginInfo;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.dialog.PasswordEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * TIDAL sign-in as the login page drives it (TidalLoginManager against the stand-in speaker, which
 * holds the session): the speaker's login state, a refused and an accepted sign-in with the
 * password in the page's encoding, and signing out.
 */
@RunWith(RobolectricTestRunner.class)
public class TidalLoginManagerTest {

    private StandInSpeaker speaker;
    private String uuid;

    /**
     * Records whichever callback came; the fields are never cleared, so each call needs its own
     * Answer.
     */
    static class Answer implements TidalLoginManager.TidalLoginCallback, TidalLoginManager.TidalLoginListener {
        ItemInfo info;
        LoginResult result;
        Throwable error;

        @Override
        public void onSuccess(ItemInfo info) {
            this.info = info;
        }

        @Override
        public void onSuccess(LoginResult result) {
            this.result = result;
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
        }

        Answer await() throws Exception {
            SpeakerSetup.waitUntil(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                // Any of the three fields ends the wait, so a caller reads the one it expects and
                // gets null if a different callback came.
                return info != null || result != null || error != null;
            });
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Kitchen");
        uuid = SpeakerSetup.find("Kitchen", speaker).uuid;
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    /**
     * Reads the login state through the shared TidalLoginManager instance; the answer arrives as
     * an ItemInfo.
     */
    private ItemInfo status() throws Exception {
        Answer a = new Answer();
        TidalLoginManager.getInstance().queryLoginStatus(uuid, "Tidal", a);
        return a.await().info;
    }

    private TidalLoginInfo login(String user, String password) throws Exception {
        Answer a = new Answer();
        // The password is encoded by PasswordEncoder before sending, and the LoginResult is cast
        // to TidalLoginInfo to read its code; this call builds a new TidalLoginManager instead of
        // using getInstance().
        new TidalLoginManager().login(uuid, "Tidal", user, PasswordEncoder.encode(password, '\u1e00'), "", a);
        return (TidalLoginInfo) a.await().result;
    }

    @Test
    public void signInStateWrongPasswordSignInAndOut() throws Exception {
        assertEquals("not login", status().status);

        // A wrong password yields code 3001 and leaves the speaker signed out; the accepted one
        // below yields code 0.
        assertEquals("3001", login("listener@example.com", "wrong").code);
        assertEquals("not login", status().status);

        assertEquals("0", login("listener@example.com", "tidal123").code);
        ItemInfo signedIn = status();
        // After sign-in the speaker reports Auto_Define instead of "not login", along with the
        // user name, a non-empty session id and country GB.
        assertEquals("Auto_Define", signedIn.status);
        assertEquals("listener@example.com", signedIn.userName);
        assertTrue(signedIn.sessionId.length() > 0);
        assertEquals("GB", signedIn.countryCode);

        Answer out = new Answer();
        TidalLoginManager.getInstance().logout(uuid, "Tidal", out);
        // Sign-out answers through the LoginResult success with status OK.
        assertEquals("OK", out.await().result.status);
        assertEquals("not login", status().status);
    }
}
