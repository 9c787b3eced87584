package com.galsaza.view.pagesdevconfig.bt_transmitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtSpeakerView;
import com.galsaza.view.pagesdevconfig.bt_transmitter.listener.BtTransmitterListener;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtDevicePresenterImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.presenter.BtSpeakerPresenterImpl;
import com.galsaza.view.pagesdevconfig.bt_transmitter.util.DeviceListParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * Pairing a Bluetooth speaker to the speaker's transmitter, as the presenters drive the pages:
 * discovery, the pair status until paired, then the paired device in the history.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPairingTest {
    private StandInSpeaker speaker;
    private final List<String> calls = Collections.synchronizedList(new LinkedList<String>());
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
            calls.add(method.getName());
            if (method.getName().equals("onDataLoaded")) {
                loaded[0] = args[0];
            }
            return null;
        });
    }

    @Test
    public void discoveryPairsThenHistoryListsThePairedSpeaker() throws Exception {
        DeviceInfo device = SpeakerSetup.find("Garage", speaker);
        new BtSpeakerPresenterImpl(recorder(BtSpeakerView.class)).getHistory(device, null);
        SpeakerSetup.waitUntil(() -> calls.contains("goToPairing"));
        assertEquals("[showLoading, showSearching, showPairing, hideProgress, goToPairing]", calls.toString());

        calls.clear();
        new BtDevicePresenterImpl(recorder(BtTransmitterListener.class)).getHistory(device, null);
        SpeakerSetup.waitUntil(() -> loaded[0] != null);
        List<BtDeviceInfo> history = (List<BtDeviceInfo>) loaded[0];
        assertEquals(1, history.size());
        assertEquals("BT Speaker A", history.get(0).name);
        assertEquals("11:22:33:44:55:66", history.get(0).address);
        assertEquals(1, history.get(0).state);
    }

    @Test
    public void listsThatCannotBeReadGiveNothing() {
        assertNull(DeviceListParser.parseDeviceList(""));
        assertNull(DeviceListParser.parseDeviceList("not json"));
        assertTrue(DeviceListParser.parseDeviceList("{\"num\":0}").isEmpty());
        assertEquals(1, DeviceListParser.parseDeviceList("{\"list\":[{\"name\":\"A\",\"ct\":\"x\"},{\"name\":\"B\",\"ad\":\"1\"}]}").size());
        assertNull(DeviceListParser.parseResult(""));
        assertEquals(2, DeviceListParser.parseResult("{\"result\":2}").status);
    }
}
