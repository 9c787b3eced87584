/*
 * Runs FirmwareUpgrader.startUpgrade against a speaker that offers 4.2.9000 and records each
 * status and progress pair its callback reports. Waiting ends on status 2. Before that, no status
 * may be negative, and progress before status 1 must never fall and must end at exactly 66.
 * Afterwards the app's current device must report the new version.
 */
package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.SpeakerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * A firmware upgrade through FirmwareUpgrader: download and write progress up to 66, "flashed",
 * then the wait until the speaker is back with the new firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Lounge");
        speaker.offerFirmware("4.2.9000");
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    @Test
    public void progressInStagesThenSpeakerBackWithNewFirmware() throws Exception {
        DeviceInfo device = SpeakerSetup.find("Lounge", speaker);
        WAApplication.instance.currentDevice = device;
        // The callback may run off the test thread, so the list is synchronized for reads during
        // waitUntil's polling.
        final List<int[]> seen = Collections.synchronizedList(new ArrayList<int[]>());
        new FirmwareUpgrader(WAApplication.instance).startUpgrade(device, (status, progress) -> seen.add(new int[]{status, progress}));

        SpeakerSetup.waitUntil(() -> seen.size() > 0 && seen.get(seen.size() - 1)[0] == 2, 40);
        int last = 0;
        boolean flashed = false;
        // The final entry, with status 2, is left out, and progress is checked only until the
        // first status 1; for example, progress 10, 40 and 66 followed by status 1 leaves last at
        // 66.
        for (int[] s : seen.subList(0, seen.size() - 1)) {
            assertTrue("no failure: " + s[0], s[0] >= 0);
            if (s[0] == 1) {
                flashed = true;
            } else if (!flashed) {
                assertTrue(s[1] + " after " + last, s[1] >= last && s[1] <= 66);
                last = s[1];
            }
        }
        assertTrue(flashed);
        assertEquals(66, last);
        assertEquals("4.2.9000", WAApplication.instance.currentDevice.status.firmwareVersion);
    }
}
