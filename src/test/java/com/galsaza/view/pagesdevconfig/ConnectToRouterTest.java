/*
 * Opens DeviceConnectAPActivity against a fresh StandInSpeaker and checks the router list the
 * speaker reports, then a connection attempt. SSIDs arrive as hex and are decoded with
 * ByteUtils.hexToString. Picking a row opens a dialog whose first EditText takes the password and
 * whose second Button submits it. The speaker's essid in getStatusEx then shows which router it
 * joined.
 */
package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.ApListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.WifiNetwork;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.utils.ByteUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * Connecting a speaker to a router: the routers it sees, strongest first and without the hidden
 * ones, then the chosen one with its password.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectToRouterTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Hall");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Hall", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    @Test
    public void routerListThenChosenRouterWithPassword() throws Exception {
        DeviceConnectAPActivity activity = Robolectric.buildActivity(DeviceConnectAPActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        // The adapter is set only once the speaker's scan reply arrives, so the wait covers both a
        // missing adapter and an empty one.
        SpeakerSetup.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<WifiNetwork> shown = ((ApListAdapter) list.getAdapter()).getList();
        // The exact size and order check both which networks are filtered out and how the rest are
        // sorted.
        assertEquals(3, shown.size());
        assertEquals("HomeRouter", ByteUtils.hexToString(shown.get(0).ssid));
        assertEquals("CafeOpen", ByteUtils.hexToString(shown.get(1).ssid));
        assertEquals("Neighbour", ByteUtils.hexToString(shown.get(2).ssid));

        list.performItemClick(list.getChildAt(2), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SpeakerSetup.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("neighbour1");
        // Index 1 is the second Button in the dialog's view tree, the one that submits the
        // password.
        SpeakerSetup.views(dialog.getWindow().getDecorView(), Button.class).get(1).performClick();

        // The essid is hex-encoded like the list's ssid values, so it is decoded before the
        // comparison.
        SpeakerSetup.waitUntil(() -> "Neighbour".equals(ByteUtils.hexToString(
                new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("essid"))));
    }

    @Test
    public void passwordShorterThanFiveIsRefused() throws Exception {
        DeviceConnectAPActivity activity = Robolectric.buildActivity(DeviceConnectAPActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        SpeakerSetup.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Three characters is under the five the page requires, so no connect request should be
        // sent.
        SpeakerSetup.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("abc");
        SpeakerSetup.views(dialog.getWindow().getDecorView(), Button.class).get(1).performClick();
        SpeakerSetup.waitUntil(() -> activity.getString(R.string.ap_pwd_error).equals(ShadowToast.getTextOfLatestToast()));
        // The fixed pause gives a wrongly sent request time to take effect before the check that
        // the speaker still reports HomeRouter; without it, the check could pass too early.
        Thread.sleep(1500);
        assertEquals("HomeRouter", ByteUtils.hexToString(new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("essid")));
    }
}
