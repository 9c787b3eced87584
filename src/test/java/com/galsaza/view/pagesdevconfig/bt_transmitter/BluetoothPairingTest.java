/*
 * Exercises a speaker's Bluetooth transmitter settings through BTSpeakersSettingActivity,
 * BtSpeakerPresenterImpl and DeviceListParser. The main test seeds the speaker with two nearby
 * devices and opens the settings screen on the current device. It checks the devices page row,
 * then runs the presenter against a recording proxy whose onDataLoaded argument lands in loaded.
 * Finally it forgets the paired device and waits for the speaker's history to drop it, while a
 * separate test feeds the parser broken and partial JSON.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker.BtDevicesFragment;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtSpeakerView;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtSpeakerPresenterImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.util.DeviceListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * Pairing a Bluetooth speaker to the speaker's transmitter from its settings page: the speaker
 * searches, pairs the device in pairing mode, and the devices page lists it from the history.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {
    private StandInSpeaker speaker;
    /**
     * A one-slot holder the proxy handler writes to, since a lambda cannot assign a local; JUnit
     * makes a new instance per test method, so it starts null in each test.
     */
    private final Object[] loaded = new Object[1];

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Garage");
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("onDataLoaded")) {
                loaded[0] = args[0];
            }
            return null;
        });
    }

    @Test
    public void theSpeakerInPairingModePairsThenTheDevicesPageListsIt() throws Exception {
        // Porch Speaker, added with true, is the one the devices page later lists as paired; Desk
        // Speaker, added with false, shows only in the discovery list.
        speaker.addBtDevice("Desk Speaker", "11:22:33:44:55:01", false);
        speaker.addBtDevice("Porch Speaker", "11:22:33:44:55:02", true);
        WAApplication.instance.currentDevice = SpeakerSetup.find("Garage", speaker);
        FragmentActivity activity = Robolectric.buildActivity(BTSpeakersSettingActivity.class).setup().get();
        // The page is looked up again on every poll because its fragment and view appear later; a
        // count above 1 means a device row besides the footer.
        SpeakerSetup.waitUntil(() -> devicesPage(activity) != null && devicesPage(activity).getCount() > 1);
        ListView devices = devicesPage(activity);
        View page = (View) devices.getParent();
        assertTrue(page.findViewById(R.id.vtitle).getLeft() >= page.findViewById(R.id.vback).getRight()); // the title clear of Back
        assertEquals(2, devices.getCount()); // the paired speaker and the list's footer
        // Row 0 is built fresh through the adapter rather than read from the list's children, so
        // it does not depend on layout having run.
        TextView paired = devices.getAdapter().getView(0, null, devices).findViewById(R.id.tv_name);
        assertEquals("Porch Speaker", paired.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.prog_fg), paired.getCurrentTextColor()); // connected

        // the discovery's own list: every device in range, the paired one connected
        new BtSpeakerPresenterImpl(recorder(BtSpeakerView.class)).connect(WAApplication.instance.currentDevice, null);
        // Each of up to 1000 rounds advances the main looper by 100 ms and sleeps 10 ms, allowing
        // at most 100 s of looper time, and the loop ends as soon as loaded[0] is set; if it never
        // is, found is null and size() fails.
        for (int i = 0; i < 1000 && loaded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        @SuppressWarnings("unchecked")
        List<BtDeviceInfo> found = (List<BtDeviceInfo>) loaded[0];
        assertEquals(2, found.size());
        assertEquals("Desk Speaker", found.get(0).name);
        assertEquals(0, found.get(0).state);
        assertEquals(1, found.get(1).state);

        // forgetting it on the devices page (its row opened by the arrow) takes it out of the speaker's history
        assertTrue(devices.getChildAt(0).findViewById(R.id.tv_more).isShown());
        devices.getChildAt(0).findViewById(R.id.tv_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View forget = devices.getChildAt(0).findViewById(R.id.tv_forget);
        assertTrue(forget.isShown() && forget.getWidth() > 0);
        forget.performClick();
        SpeakerSetup.waitUntil(() -> !SpeakerSetup.ask(speaker, "getbthistory").contains("Porch Speaker"));
    }

    /** The list of the Bluetooth devices page, once the speaker has paired and the page is shown. */
    private static ListView devicesPage(FragmentActivity activity) {
        // Null until a BtDevicesFragment has created its view, which the caller polls for.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof BtDevicesFragment && f.getView() != null) {
                return f.getView().findViewById(R.id.vlist);
            }
        }
        return null;
    }

    @Test
    public void listsThatCannotBeReadGiveNothing() {
        // Empty input and non-JSON give null while JSON without a list gives an empty list, so
        // callers can tell unreadable from empty; of the two entries in the fourth case only one
        // is kept.
        assertNull(DeviceListParser.parseDeviceList(""));
        assertNull(DeviceListParser.parseDeviceList("not json"));
        assertTrue(DeviceListParser.parseDeviceList("{\"num\":0}").isEmpty());
        assertEquals(1, DeviceListParser.parseDeviceList("{\"list\":[{\"name\":\"A\",\"ct\":\"x\"},{\"name\":\"B\",\"ad\":\"1\"}]}").size());
        assertNull(DeviceListParser.parseResult(""));
        assertEquals(2, DeviceListParser.parseResult("{\"result\":2}").status);
    }
}
