/*
 * Robolectric tests for the direct setup route: the phone starts on a speaker's setup hotspot,
 * picks a home router for the speaker, and then follows the speaker onto that router. Before each
 * test a StandInSpeaker is started in setup mode, and the phone's Wi-Fi is set to that speaker's
 * hotspot. Each test drives LinkDeviceAddActivity through SetupFlow.open, showStep or
 * showFragment. SetupFlow.waitFor then pumps the main looper until a page, dialog, log line or
 * speaker status appears. Helpers write the shared statics LinkDeviceAddActivity.selectedSpeaker
 * and WAApplication.instance.currentDevice directly. Some tests find worker threads by class-name
 * suffix and join them, to show that waits end and that answers arriving after the screen closed
 * do no harm.
 */
package com.galsaza.view.pagesmsccontent.easylink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.WifiNetworkAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.WifiNetwork;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.dialog.WaitingDialog;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct.ChooseNetworkFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectAlmostDoneFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectConnectFailedFragment;
import com.galsaza.view.pagesmsccontent.easylink.direct.DirectConnectSuccessFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.speaker.StandInSpeaker;

/** The phone joins the speaker's hotspot, hands over the router and goes back to it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneSwitchSetupTest {
    /**
     * Created again in setUp and stopped in tearDown, so each test starts from a speaker in setup
     * mode; routerOf reads its getStatusEx answer.
     */
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        // Passing a hotspot name puts the speaker in setup mode, and the speaker's host is written
        // to the search system properties the app reads.
        speaker = SetupFlow.speaker("Omni", "Creative_Omni_9F00");
        SetupFlow.joinWifi("Creative_Omni_9F00");
    }

    @After
    public void tearDown() {
        // Besides stopping the speaker, this closes every screen SetupFlow.open created, resets
        // isAlexaFlow and clears the search properties, so timers and statics do not reach the
        // next test.
        SetupFlow.stop(speaker);
    }

    /**
     * Jumps straight to the LINK_2P4G step, taps the HomeRouter row, types the password and
     * submits; it returns with the submission in flight, and callers wait for its outcome.
     */
    private LinkDeviceAddActivity chooseHomeRouter(String password) throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_2P4G);
        // Both conditions are needed: the page can be current before its scan has filled the list,
        // and the row lookup below needs the adapter.
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof ChooseNetworkFragment
                && ((ListView) activity.findViewById(R.id.vlist)).getAdapter() != null, 20000);
        ListView list = activity.findViewById(R.id.vlist);
        WifiNetworkAdapter adapter = (WifiNetworkAdapter) list.getAdapter();
        int home = 0;
        // Row SSIDs are held encoded, so each one is decoded before comparing; if no row matches,
        // get throws IndexOutOfBoundsException once home passes the end of the list.
        while (!ByteUtils.decode(adapter.getList().get(home).ssid).equals("HomeRouter")) {
            home++;
        }
        // Clicks by list position so the page's item-click listener sees the same index as the
        // adapter row.
        shadowOf(list).performItemClick(home);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        // The password field is filled first, so the page reads "homepass1" or "abcd" when
        // setting_pwd is tapped.
        activity.findViewById(R.id.setting_pwd).performClick();
        return activity;
    }

    @Test
    public void speakerJoinsTheRouterAndTheSignalIsShown() throws Exception {
        LinkDeviceAddActivity activity = chooseHomeRouter("homepass1");
        // The phone is moved to HomeRouter only after the speaker reports that router as its
        // essid, which is the order a real switch takes.
        SetupFlow.waitFor(() -> routerOf(speaker).equals("HomeRouter"), 10000);
        SetupFlow.joinWifi("HomeRouter");

        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DirectConnectSuccessFragment, 20000);
        TextView strength = activity.findViewById(R.id.wifi_strength_tip);
        // The strength text is filled in after the success page appears, so the test waits for its
        // trailing "%" before comparing the full string.
        SetupFlow.waitFor(() -> strength.getText().toString().endsWith("%"), 10000);
        assertEquals("Wi-Fi signal strength: 100%", strength.getText().toString());

        // next: the new speaker is named
        activity.findViewById(R.id.btn_connect_success_next).performClick();
        // Robolectric records the naming screen's intent instead of launching it, so the test
        // builds AliasSettingActivity from that same intent.
        Intent naming = shadowOf(activity).getNextStartedActivityForResult().intent;
        AliasSettingActivity alias = Robolectric.buildActivity(AliasSettingActivity.class, naming).setup().get();
        ((EditText) alias.findViewById(R.id.alias_name)).setText("Living Room");
        alias.findViewById(R.id.alias_done).performClick();
        SetupFlow.waitFor(alias::isFinishing, 10000);
        // Result code 2 is what this screen returns once the name is saved; the next line checks
        // that the name reached the speaker's DeviceName.
        assertEquals(2, shadowOf(alias).getResultCode());
        assertEquals("Living Room", SetupFlow.status(speaker).optString("DeviceName"));
    }

    @Test
    public void emptyNetworkListEndsTheScanningDialog() throws Exception {
        // With no routers, the speaker's scan returns an empty list, and the page must still close
        // its scanning dialog.
        speaker.clearRouters();
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_2P4G);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof ChooseNetworkFragment
                && ShadowDialog.getLatestDialog() instanceof WaitingDialog, 10000);
        Dialog scanning = ShadowDialog.getLatestDialog();
        // The test has no assertion of its own: waitFor throws AssertionError if the dialog is
        // still showing after 10 s.
        SetupFlow.waitFor(() -> !scanning.isShowing(), 10000);
    }

    @Test
    public void passwordShorterThanFiveCharactersIsRefused() throws Exception {
        // "abcd" has four characters, one short of the five the page accepts.
        LinkDeviceAddActivity activity = chooseHomeRouter("abcd");
        SetupFlow.waitFor(() -> ShadowToast.getLatestToast() != null, 10000);
        assertTrue(SetupFlow.step(activity) instanceof ChooseNetworkFragment);
        // The speaker's getStatusEx essid stays empty, so nothing was sent to it.
        assertEquals("", routerOf(speaker));
    }

    @Test
    public void theWaitForTheSpeakerEndsOnceItIsFound() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_2P4G);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof ChooseNetworkFragment, 20000);
        // WifiSwitchWaitThread is matched by nested-class name suffix; if no such thread is
        // running, the loop has nothing to join and the test passes.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$WifiSwitchWaitThread")) {
                thread.join(10000);
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void aHandOverFailingAfterTheUserLeftIsDropped() throws Exception {
        // Stopping the speaker right after routerChosen makes the almost-done page's request fail.
        routerChosen();
        speaker.stop();
        // The same check runs for the DirectAlmostDoneFragment of the direct package and that of
        // the direct2 package.
        for (Fragment page : new Fragment[]{new DirectAlmostDoneFragment(),
                new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectAlmostDoneFragment()}) {
            // The flag is set to true before each page, so its return to false can only come from
            // that page's failure step running after SetupFlow.close.
            LinkDeviceAddActivity.isAlexaFlow = true;
            leaveWhileTheSpeakerIsAsked(page);
            // the failed step runs with the page gone
            SetupFlow.waitFor(() -> !LinkDeviceAddActivity.isAlexaFlow, 10000);
        }
    }

    @Test
    public void aHandOverAnsweredAfterTheUserLeftEndsTheWaitQuietly() throws Exception {
        // Collects uncaught exceptions from any thread, including the page's worker threads; the
        // previous handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            routerChosen();
            leaveWhileTheSpeakerIsAsked(new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectAlmostDoneFragment());
            // the answer starts the wait for the speaker on the router, with the page gone
            SetupFlow.waitFor(() -> ShadowLog.getLogsForTag("MUZO-UI").stream().anyMatch(log -> log.msg.startsWith("connectAp success")), 10000);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().endsWith("$WifiStatusThread")) {
                    thread.join(10000);
                }
            }
            // "[]" means no thread died with an uncaught exception while handling the late answer.
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void cancellingTheAlmostDonePageStopsTheHandOver() throws Exception {
        LinkDeviceAddActivity activity = routerChosen();
        activity.showFragment(new DirectAlmostDoneFragment(), true);
        // the speaker took the router; the phone is to follow it 3 s later
        SetupFlow.waitFor(() -> ShadowLog.getLogsForTag("MUZO-UI").stream().anyMatch(log -> log.msg.startsWith("connectAp success")), 10000);
        activity.findViewById(R.id.tv_cancel).performClick();
        // Five seconds of looper time pass the 3 s delay. No receiver registered with the
        // application for NETWORK_STATE_CHANGED_ACTION means nothing is watching for the phone's
        // network change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the phone is not switching to the router
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)).size());
    }

    @Test
    public void aScanStartedJustBeforeTheUserLeftIsDropped() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        // the select-device page starts its Wi-Fi scan 3 s after it is shown
        activity.showFragment(new com.galsaza.view.pagesmsccontent.easylink.direct.DirectSelectDeviceFragment(), true);
        // Running the pending transaction attaches the page, so its delayed scan is posted before
        // the screen is destroyed.
        activity.getSupportFragmentManager().executePendingTransactions();
        // After the close, the test advances the looper 5 s and passes only if the scan that comes
        // due does not throw.
        SetupFlow.close(activity);
        // the scan step comes due with the page gone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void anAlmostDonePageShownAgainWaitsForTheSpeakerAgain() throws Exception {
        LinkDeviceAddActivity activity = routerChosen();
        activity.showFragment(new com.galsaza.view.pagesmsccontent.easylink.direct2.DirectAlmostDoneFragment(), true);
        // the speaker took the router and the page waits for the phone to follow it
        SetupFlow.waitFor(() -> !statusThreads().isEmpty(), 10000);
        // The threads of this first visit are kept, so they can be joined before the page is shown
        // again.
        List<Thread> first = statusThreads();
        activity.showStep(LinkDeviceAddActivity.LinkStep.LINK_DIRECT_CONNECT_FAILED);
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DirectConnectFailedFragment, 10000);
        // Joining the first threads before going back ensures that any WifiStatusThread seen after
        // popBackStackImmediate was started by the second visit.
        for (Thread thread : first) {
            thread.join(10000);
        }
        // back to the almost-done page, which asks the speaker again
        activity.getSupportFragmentManager().popBackStackImmediate();
        SetupFlow.waitFor(() -> !statusThreads().isEmpty(), 10000);
        SetupFlow.joinWifi("HomeRouter");
        SetupFlow.waitFor(() -> SetupFlow.step(activity) instanceof DirectConnectSuccessFragment, 20000);
    }

    /** The almost-done page's waits for the phone on the router that are running. */
    private static List<Thread> statusThreads() {
        // Only threads still alive are kept, so a finished wait does not count; each call returns
        // a new list.
        List<Thread> threads = new java.util.ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().endsWith("$WifiStatusThread") && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** The add-speaker screen, the speaker found and the home router chosen for it. */
    private static LinkDeviceAddActivity routerChosen() throws Exception {
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        // currentDevice is set only after DeviceManager2's search has found the speaker.
        SetupFlow.waitFor(() -> !DeviceManager2.getInstance().getDevices().isEmpty(), 10000);
        WAApplication.instance.currentDevice = DeviceManager2.getInstance().getDevices().get(0);
        LinkDeviceAddActivity.selectedSpeaker = new WifiNetwork();
        // The SSID is stored the way ByteUtils.decode reads it elsewhere in these tests: the bytes
        // of "HomeRouter", encoded and upper-cased.
        LinkDeviceAddActivity.selectedSpeaker.ssid = ByteUtils.encode("HomeRouter".getBytes()).toUpperCase();
        LinkDeviceAddActivity.selectedSpeaker.encryption = "NONE";
        return activity;
    }

    /** An almost-done page on a new screen, left as soon as it has asked the speaker to join the router. */
    private static void leaveWhileTheSpeakerIsAsked(Fragment page) {
        // Each call opens a separate screen, so the page being left is not the one a test may
        // already hold.
        LinkDeviceAddActivity activity = SetupFlow.open(SetupFlow.intent());
        activity.showFragment(page, true);
        // the page is up and its request out, and no answer is handled before the screen is gone
        activity.getSupportFragmentManager().executePendingTransactions();
        // The screen is destroyed right after the page sent its request, so any answer is handled
        // with the page gone.
        SetupFlow.close(activity);
    }

    /** The router the speaker reports it is on (getStatusEx essid), decoded. */
    private static String routerOf(StandInSpeaker speaker) {
        // If the speaker cannot be reached, status returns an empty JSONObject, and optString
        // gives its empty default.
        return ByteUtils.decode(SetupFlow.status(speaker).optString("essid"));
    }
}
