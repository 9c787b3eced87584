/*
 * Tests ChooseWiFiActivity against a StandInSpeaker whose host is published in the
 * setup.speaker.host system property. The shadow WifiManager returns two scan results: a hotspot
 * whose name starts with wmmAudio_, and HomeNet. The activity is started with the router's ssid
 * and a pwd extra, each test taps the first listed entry, and the result is checked either as a
 * final AlertDialog or as a toast.
 */
package com.galsaza.view.pagesmsccontent.directeasylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.galsaza.Creative.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.speaker.StandInSpeaker;

/** The soft-AP test tool: lists the speaker hotspots and provisions the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class ChooseWiFiActivityTest {
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = new StandInSpeaker("Kitchen");
        speaker.addRouter("HomeNet", "00:11:22:33:44:66", 50, 1, "WPA2PSK", "AES", "secret123");
        // speaker.start() returns the host string that the activity is pointed at; tearDown clears
        // the property so that no later test reaches a stopped speaker.
        System.setProperty("setup.speaker.host", speaker.start());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Of these two results the list shows only one, as the first test asserts.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("wmmAudio_1A2B", "00:11:22:33:44:55", "[ESS]", -40, 2437),
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:66", "[WPA2-PSK-CCMP][ESS]", -50, 2412)));
    }

    @After
    public void tearDown() {
        speaker.stop();
        System.clearProperty("setup.speaker.host");
    }

    /**
     * Both tests go through open: the router ssid is the argument, and the password extra matches
     * the one given to the speaker's HomeNet router in setUp.
     */
    private ChooseWiFiActivity open(String routerSsid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseWiFiActivity.class)
                .putExtra("ssid", routerSsid).putExtra("pwd", "secret123");
        return Robolectric.buildActivity(ChooseWiFiActivity.class, intent).setup().get();
    }

    @Test
    public void tappedHotspotIsProvisionedAndTheSpeakerNamed() throws Exception {
        ListView list = open("HomeNet").findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);

        // The result arrives later, so the loop sleeps 100 ms and drains the main looper up to 100
        // times, about ten seconds in all, and passes over ProgressDialogs until another
        // AlertDialog appears.
        AlertDialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog instanceof ProgressDialog) {
                dialog = null;
            }
        }
        // The final message must end with the speaker's name, Kitchen.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Kitchen"));
    }

    @Test
    public void phoneAlreadyOnASpeakerHotspotIsToldToSwitchBack() {
        // Here the router ssid itself starts with wmmAudio_, and the tap must end with a non-empty
        // toast and no AlertDialog at all.
        ListView list = open("wmmAudio_9999").findViewById(R.id.list_view);
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
