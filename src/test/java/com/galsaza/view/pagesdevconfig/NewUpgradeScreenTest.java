package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.speaker.StandInSpeaker;

/**
 * The newer upgrade screen runs the speaker's upgrade through its stages and reports it done once the
 * speaker is back with the new firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class NewUpgradeScreenTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Cellar");
        speaker.offerFirmware("4.2.9000");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Cellar", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (TextView t : SpeakerSetup.views(dialog.getWindow().getDecorView(), TextView.class)) {
            b.append(t.getText()).append('|');
        }
        return b.toString();
    }

    @Test
    public void upgradeRunsToTheNewFirmware() throws Exception {
        Robolectric.buildActivity(DeviceNewUpgradeActivity.class).setup();
        SpeakerSetup.waitUntil(() -> dialogText().contains("The upgrade is complete"), 40);
        assertEquals("4.2.9000", new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("firmware"));
    }
}
