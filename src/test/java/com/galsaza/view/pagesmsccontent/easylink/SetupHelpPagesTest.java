/*
 * Checks that help pages of LinkDeviceAddActivity open from the places in the flow that lead to
 * them: the no-Wi-Fi page from the "LinkLoader" extra, the cancel page and then Wi-Fi settings
 * from the password step, and the direct2 select-device page from the compatible-speaker list. No
 * speaker is started, so teardown passes null to SetupFlow.stop, which still closes the opened
 * screens and clears the search properties.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.easylink.direct2.DirectSelectDeviceFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkCancelFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkWifiSettingFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.NoWifiFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.SpeakerCompatibleFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The help pages of the flow, each where the flow opens it. */
@RunWith(RobolectricTestRunner.class)
public class SetupHelpPagesTest {

    @After
    public void tearDown() {
        // SetupFlow.stop skips the speaker when given null but still resets the other shared
        // state.
        SetupFlow.stop(null);
    }

    @Test
    public void noWifiPageOpensWhenTheLoaderSaysSo() {
        // The check runs right after setup, without waitFor, so the extra must pick the page while
        // the activity is created.
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent().putExtra("LinkLoader", "no wifi"));
        assertTrue(SetupFlow.step(activity) instanceof NoWifiFragment);
    }

    @Test
    public void cancellingTheLinkOffersToSetTheSpeakerUpAgain() throws Exception {
        // The phone is put on HomeRouter before the screen opens, at the LINK_STEP_DEVICE_CONFIG
        // step.
        SetupFlow.joinWifi("HomeRouter");
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_DEVICE_CONFIG);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkPasswordFragment, 10000);
        // The cancel button of the password page leads to LinkCancelFragment, and its vtxt_connect
        // button leads to LinkWifiSettingFragment.
        activity.findViewById(R.id.cancel).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkCancelFragment, 10000);
        activity.findViewById(R.id.vtxt_connect).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkWifiSettingFragment, 10000);
    }

    @Test
    public void compatibleSpeakerListLeadsToTheHotspotStep() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_SPEAKER_COMPATIBLE);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof SpeakerCompatibleFragment, 10000);
        // Any row of the compatible list is expected to lead on, so the first one is tapped.
        shadowOf((ListView) activity.findViewById(R.id.vlist)).performItemClick(0);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DirectSelectDeviceFragment, 10000);
    }
}
