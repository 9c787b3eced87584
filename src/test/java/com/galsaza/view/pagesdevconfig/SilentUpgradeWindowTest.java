/*
 * Opens the silence_upgrade_fragment page in ContainerActivity with Tokyo as the default time
 * zone, picks a two-hour row and saves it, then checks that the speaker stored it in UTC. After
 * the app's device status has taken up the speaker's window, the page is opened again, and only
 * the picked row may show its selected image.
 */
package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import standin.speaker.StandInSpeaker;

/**
 * The silent-upgrade window: the window picked in local time goes to the speaker in UTC, and the
 * page shows the speaker's window back in local time.
 */
@RunWith(RobolectricTestRunner.class)
public class SilentUpgradeWindowTest {
    private StandInSpeaker speaker;
    /**
     * Holds the default zone from before the test, restored in tearDown because
     * TimeZone.setDefault affects the whole JVM.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        speaker = SpeakerSetup.start("Study");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Study", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
        TimeZone.setDefault(zone);
    }

    private ContainerActivity open() {
        Intent intent = new Intent(WAApplication.instance, ContainerActivity.class)
                .putExtra(ContainerActivity.FRAGMENT_TAG, "silence_upgrade_fragment");
        return Robolectric.buildActivity(ContainerActivity.class, intent).setup().get();
    }

    @Test
    public void windowIsSentInUtcAndShownBackInLocalTime() throws Exception {
        ContainerActivity activity = open();
        ListView list = activity.findViewById(R.id.time_list);
        // rows: 00:00-02:00, 02:00-04:00, ... ; row 4 is 08:00-10:00 Tokyo time
        list.performItemClick(list.getChildAt(4), 4, 4);
        // Clicking vmore saves the choice; the page then sends it and closes.
        activity.findViewById(R.id.vmore).performClick();
        SpeakerSetup.waitUntil(() -> "23:0-1:0".equals(new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("silenceOTATime")));
        SpeakerSetup.waitUntil(activity::isFinishing);

        final DeviceInfo device = WAApplication.instance.currentDevice;
        // Opening the page again before the status holds the window would show no row as picked.
        SpeakerSetup.waitUntil(() -> "23:0-1:0".equals(device.status.silenceUpgradeTime));
        ContainerActivity again = open();
        ListView list2 = again.findViewById(R.id.time_list);
        for (int i = 0; i < list2.getChildCount(); i++) {
            int shown = list2.getChildAt(i).findViewById(R.id.selected_img).getVisibility();
            // Unpicked rows use INVISIBLE and not GONE, so the comparison is exact.
            assertEquals("row " + i, i == 4 ? View.VISIBLE : View.INVISIBLE, shown);
        }
    }
}
