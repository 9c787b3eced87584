package com.galsaza.internetaccess;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * The internet check before an upgrade: the speaker's own answer decides the result.
 */
@RunWith(RobolectricTestRunner.class)
public class InternetCheckTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Porch");
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    @Test
    public void speakerOnlineGivesTrue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-slot array lets the lambda write the result. Null means the callback has not run
        // yet, which is what waitUntil polls for.
        final Boolean[] result = new Boolean[1];
        InternetAccessChecker.checkInternetAccess(activity, SpeakerSetup.find("Porch", speaker), success -> result[0] = success);
        SpeakerSetup.waitUntil(() -> result[0] != null);
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void speakerGoneGivesFalse() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = new Boolean[1];
        com.galsaza.model.DeviceInfo device = SpeakerSetup.find("Porch", speaker);
        // The speaker is stopped after it has been found, so the device record is valid but
        // nothing answers at its address. The check has to report false within waitUntil's 20
        // seconds, or the test fails with a timeout.
        speaker.stop();
        InternetAccessChecker.checkInternetAccess(activity, device, success -> result[0] = success);
        SpeakerSetup.waitUntil(() -> result[0] != null);
        assertEquals(Boolean.FALSE, result[0]);
    }
}
