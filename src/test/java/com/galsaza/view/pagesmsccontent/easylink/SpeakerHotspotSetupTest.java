/*
 * Tests the route in which the phone on a new speaker's hotspot gets the speaker's view of nearby
 * networks, sends it a router and password, and then either asks for a name or finishes. setUp
 * starts a speaker whose name equals its hotspot name and puts the phone on that hotspot.
 * networksOfTheSpeaker taps tv_label2 and waits for the Wi-Fi setting page and then the filled
 * network list. joinHomeRouter submits the first row with a password, waits until the speaker
 * reports HomeRouter, then moves the phone there. Other tests open the screen with the
 * "ConnectNetwork" extra or jump to the LINK_DIRECT_FAILED step.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.WifiNetworkAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.WifiNetwork;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.devsetting.creative.DeviceRenameFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkHelpFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.LinkWifiSettingFragment;
import com.galsaza.view.pagesmsccontent.easylink.wifisetup.WifiSelectFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/** The speaker-hotspot route, from the "+" of the device list. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerHotspotSetupTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // fresh out of the box, the speaker goes by the name of its own hotspot
        speaker = SetupFlow.speaker("Creative_Nova_1A2B", "Creative_Nova_1A2B");
        // The phone must be on the speaker's hotspot before any screen opens.
        SetupFlow.joinWifi("Creative_Nova_1A2B");
    }

    @After
    public void tearDown() {
        // Closes any screens the test opened and stops the speaker.
        SetupFlow.stop(speaker);
    }

    /** From the add-speaker screen to the list of networks the speaker sees. */
    private static LinkDeviceAddActivity networksOfTheSpeaker() throws Exception {
        // tv_label2 starts this route; LinkWifiSettingFragment appears first, then
        // WifiSelectFragment once the speaker's network list has loaded, which is allowed up to 20
        // s.
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.findViewById(R.id.tv_label2).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkWifiSettingFragment, 10000);

        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof WifiSelectFragment
                && ((ListView) activity.findViewById(R.id.vlist)).getAdapter() != null, 20000);
        return activity;
    }

    @Test
    public void joinedHotspotListsTheNetworksTheSpeakerSees() throws Exception {
        LinkDeviceAddActivity activity = networksOfTheSpeaker();
        // getNetworks gives the rows in display order, so the joined string also checks their
        // sorting.
        WifiNetworkAdapter adapter = (WifiNetworkAdapter) ((ListView) activity.findViewById(R.id.vlist)).getAdapter();
        List<String> names = new ArrayList<String>();
        for (WifiNetwork network : adapter.getNetworks()) {
            names.add(ByteUtils.decode(network.ssid));
        }
        // strongest first; the 00:22:6c router is left out
        assertEquals("[HomeRouter, CafeOpen, Neighbour]", names.toString());

        // still under its default name, the speaker is named next
        joinHomeRouter(activity);
        // The rename page comes only after the speaker has joined the router and the phone has
        // followed it, hence the 30 s limit.
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DeviceRenameFragment, 30000);
    }

    @Test
    public void aSpeakerThatHasItsNameAlreadyClosesTheFlowOnTheRouter() throws Exception {
        // setDeviceName is sent to the speaker before the flow starts; the stream is opened only
        // to send the command and is closed right away.
        new URL("http://" + speaker.getHost() + "/httpapi.asp?command=setDeviceName:Nova").openStream().close();
        LinkDeviceAddActivity activity = networksOfTheSpeaker();
        joinHomeRouter(activity);
        SetupFlow.waitFor(activity::isFinishing, 30000);
        // The flow finishes without showing the rename page, because the speaker already has a
        // name other than its hotspot's.
        assertFalse(SetupFlow.step(activity) instanceof DeviceRenameFragment);
    }

    /** HomeRouter, its password, and the speaker joins it; the phone goes back to the router. */
    private void joinHomeRouter(LinkDeviceAddActivity activity) throws Exception {
        // Row 0 is HomeRouter because the list is sorted strongest first, as the first test
        // asserts.
        shadowOf((ListView) activity.findViewById(R.id.vlist)).performItemClick(0);
        activity.findViewById(R.id.btn_continue).performClick();
        // The password field has the id et_name and exists only after the first Continue, so the
        // test waits for it.
        SetupFlow.waitFor(() -> activity.findViewById(R.id.et_name) != null, 10000);
        ((EditText) activity.findViewById(R.id.et_name)).setText("homepass1");
        activity.findViewById(R.id.btn_continue).performClick();
        // Decodes the speaker's getStatusEx essid, as routerOf does in PhoneSwitchSetupTest; the
        // phone is moved only after this check.
        SetupFlow.waitFor(() -> ByteUtils.decode(SetupFlow.status(speaker).optString("essid")).equals("HomeRouter"), 10000);
        SetupFlow.joinWifi("HomeRouter");
    }

    @Test
    public void connectNetworkStartListsTheNetworksTheSpeakerSees() throws Exception {
        // With the "ConnectNetwork" extra the screen works on currentDevice, so the speaker must
        // be found and set first.
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        WAApplication.instance.currentDevice = DeviceManager2.getInstance().getDevices().get(0);
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent().putExtra("ConnectNetwork", true));
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof WifiSelectFragment
                && ((ListView) activity.findViewById(R.id.vlist)).getAdapter() != null, 20000);
    }

    @Test
    public void failedPageNamesTheNetworkAndOffersHelpAndRetry() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        WAApplication.instance.currentDevice = DeviceManager2.getInstance().getDevices().get(0);
        // Despite its name, selectedSpeaker here holds the HomeRouter network, whose SSID the
        // failed page puts into its message.
        WifiNetwork home = new WifiNetwork();
        home.ssid = ByteUtils.encode("HomeRouter".getBytes()).toUpperCase();
        LinkDeviceAddActivity.selectedSpeaker = home;

        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_FAILED);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkFailedFragment, 10000);
        TextView message = activity.findViewById(R.id.tvfailed);
        // The failed page's text must name the network, so the user can tell which router failed.
        assertTrue(message.getText().toString().contains("HomeRouter"));

        activity.findViewById(R.id.help).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkHelpFragment, 10000);
        // Back from the help page returns to the failed page on the back stack, and its retry
        // leads to the Wi-Fi setting step.
        activity.onBackPressed();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkFailedFragment, 10000);
        activity.findViewById(R.id.vtxt_retry).performClick();
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof LinkWifiSettingFragment, 10000);
    }
}
