/*
 * Opens LinkDeviceAddActivity through SetupFlow with the LinkLoader extra set to home oncreated.
 * One test starts a StandInSpeaker on HomeRouter and expects the search to find it and then close.
 * Another starts no speaker and follows the add button once it appears. The third grants only
 * coarse location and checks which permission the screen requests.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectDeviceListFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.DeviceSearchFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.speaker.StandInSpeaker;

/** The add-speaker screen as the device list opens it when no speaker is known. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {
    private StandInSpeaker speaker;

    @After
    public void tearDown() {
        // SetupFlow.stop also runs for tests that created no speaker, so speaker can be null here.
        SetupFlow.stop(speaker);
    }

    @Test
    public void searchFindsTheSpeakerAndCloses() throws Exception {
        speaker = SetupFlow.speaker("Kitchen", null);
        SetupFlow.joinWifi("HomeRouter");
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent().putExtra("LinkLoader", "home oncreated"));
        assertTrue(SetupFlow.step(activity) instanceof DeviceSearchFragment);

        // Waits up to 20 seconds for the activity to finish itself; the result text is then read
        // from the finished activity's views.
        SetupFlow.waitFor(activity::isFinishing, 20000);
        assertEquals("Found 1 device", ((TextView) activity.findViewById(R.id.txt_search_results)).getText().toString());
    }

    @Test
    public void withNoSpeakerTheAddButtonLeadsToTheSpeakerKinds() throws Exception {
        SetupFlow.joinWifi("HomeRouter");
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent().putExtra("LinkLoader", "home oncreated"));
        View add = activity.findViewById(R.id.btn_dev_add);
        // With no speaker found, the add button starts invisible and must become visible within 15
        // seconds.
        assertEquals(View.INVISIBLE, add.getVisibility());

        SetupFlow.waitFor(() -> add.getVisibility() == View.VISIBLE, 15000);
        add.performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DirectDeviceListFragment, 10000);
    }

    @Test
    public void withoutStorageAccessTheScreenAsksForIt() {
        // Only coarse location is granted, so the single permission the screen requests must be
        // WRITE_EXTERNAL_STORAGE.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<LinkDeviceAddActivity> screen = Robolectric.buildActivity(LinkDeviceAddActivity.class,
                SetupFlow.intent().putExtra("LinkLoader", "home oncreated")).setup();
        // The request is captured before the controller pauses, stops and destroys the activity,
        // so the activity does not outlive the test.
        String[] asked = shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions;
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
    }
}
