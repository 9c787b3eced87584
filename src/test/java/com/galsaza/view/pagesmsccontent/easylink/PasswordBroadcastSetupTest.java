/*
 * Walks through LinkDeviceAddActivity's Wi-Fi password steps with SetupFlow, and the phone joins
 * HomeRouter before each test. The first test starts a StandInSpeaker, goes from the WPS step to
 * the password page, sends a password and waits for the rename page. The second checks that a
 * password typed once is filled in the next time. The third turns on AppConfig.skipOnlineCheck and
 * expects the success panel. The first and third match the found device to the speaker by uuid.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.galsaza.Creative.R;
import com.galsaza.view.devsetting.creative.DeviceRenameFragment;
import com.galsaza.view.pagesmsccontent.easylink.setup.LinkSuccessFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkPasswordFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.WifiPasswordFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/** The router password goes out by smart-link and the new speaker is found. */
@RunWith(RobolectricTestRunner.class)
public class PasswordBroadcastSetupTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() {
        SetupFlow.joinWifi("HomeRouter");
    }

    @After
    public void tearDown() {
        // The second test starts no speaker, so SetupFlow.stop receives null there.
        SetupFlow.stop(speaker);
    }

    @Test
    public void passwordReachesTheSpeakerWhichIsThenNamed() throws Exception {
        speaker = SetupFlow.speaker("Bedroom", "Creative_Nova_77C1");
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_STEP_WPS);
        // Waits until the WPS step's view with the next button exists before clicking it.
        SetupFlow.waitFor(() -> activity.findViewById(R.id.next) != null, 10000);
        activity.findViewById(R.id.next).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof WifiPasswordFragment, 10000);

        ((EditText) activity.findViewById(R.id.edit_router_pwd)).setText("homepass1");
        activity.findViewById(R.id.vtxt_connect).performClick();
        // the link step may already have found the speaker and moved on
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkPasswordFragment
                || SetupFlow.step(activity) instanceof DeviceRenameFragment, 10000);

        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DeviceRenameFragment, 30000);
        assertEquals(speaker.uuid, activity.getDevice().uuid);
    }

    @Test
    public void savedPasswordIsOfferedForTheSameNetwork() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof WifiPasswordFragment, 10000);
        ((EditText) activity.findViewById(R.id.edit_router_pwd)).setText("homepass1");
        // This test has no speaker, so the click only stores the password for HomeRouter; a second
        // activity built afterwards must show it.
        activity.findViewById(R.id.vtxt_connect).performClick();

        LinkDeviceAddActivity again = SetupFlow.open(SetupFlow.intent());
        again.showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD);
        SetupFlow.waitFor(() -> SetupFlow.step(again) instanceof WifiPasswordFragment, 10000);
        assertEquals("homepass1", ((EditText) again.findViewById(R.id.edit_router_pwd)).getText().toString());
    }

    @Test
    public void withoutTheOnlineCheckTheFoundSpeakerShowsTheSuccessPanel() throws Exception {
        // skipOnlineCheck is a static field, so it is reset in finally, keeping later tests from
        // running with it still set.
        app.core.AppConfig.skipOnlineCheck = true;
        try {
            speaker = SetupFlow.speaker("Bedroom", "Creative_Nova_77C1");
            LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
            activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_INPUT_PWD);
            SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof WifiPasswordFragment, 10000);
            ((EditText) activity.findViewById(R.id.edit_router_pwd)).setText("homepass1");
            activity.findViewById(R.id.vtxt_connect).performClick();

            SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkSuccessFragment, 30000);
            // The wait ends on whichever panel becomes visible, so a failure panel ends it early
            // and the next assertion reports it.
            SetupFlow.waitFor(() -> activity.findViewById(R.id.line_suc_hint).getVisibility() == android.view.View.VISIBLE
                    || activity.findViewById(R.id.line_fail).getVisibility() == android.view.View.VISIBLE, 30000);
            assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.line_suc_hint).getVisibility());
            assertEquals(speaker.uuid, activity.getDevice().uuid);
        } finally {
            app.core.AppConfig.skipOnlineCheck = false;
        }
    }
}
