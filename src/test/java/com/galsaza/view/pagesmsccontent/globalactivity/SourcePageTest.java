/*
 * Checks that the source page of FragGlobalActivity, opened with PAGE_EXTRA 1, changes the input
 * of a StandInSpeaker named Den when its Bluetooth button is clicked, and that the page then
 * finishes itself. The mode helper reads the mode field from the speaker's getPlayerStatus JSON,
 * so every assertion compares against the speaker's own state.
 */
package com.galsaza.view.pagesmsccontent.globalactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * Page 1 of the global screen: a source button switches the speaker to that input and closes the
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class SourcePageTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Den");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Den", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    private String mode() throws Exception {
        return new JSONObject(SpeakerSetup.ask(speaker, "getPlayerStatus")).getString("mode");
    }

    @Test
    public void bluetoothButtonSwitchesTheSpeakerAndClosesThePage() throws Exception {
        Intent intent = new Intent(WAApplication.instance, FragGlobalActivity.class).putExtra(FragGlobalActivity.PAGE_EXTRA, 1);
        FragGlobalActivity activity = Robolectric.buildActivity(FragGlobalActivity.class, intent).setup().get();
        // The speaker starts in mode "10". Fixing this baseline makes the later change to "41" a
        // real change and not a leftover.
        assertEquals("10", mode());

        activity.findViewById(R.id.vimg_blueplay).performClick();
        // The switch reaches the speaker asynchronously, so the test polls the mode until it reads
        // "41". Only after that does it check that the activity is finishing.
        SpeakerSetup.waitUntil(() -> "41".equals(mode()));
        assertTrue(activity.isFinishing());
    }
}
