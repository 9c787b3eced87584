/*
 * Feeds MCU reply strings straight to a UartPresenter and watches the app-wide EventBus. The
 * presenter serves a DeviceInfo registered by uuid in DeviceManager2 and made the current device.
 * Setup and teardown add and remove both the device and the subscription, so no state carries over
 * to the next test. The tests pin which replies are stored on the device and which are posted as
 * events, and show that a presenter for an unregistered uuid posts nothing.
 */
package com.galsaza.utils.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager2;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.uart.UartPresenter;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which MCU replies the presenter keeps on the speaker and which it passes on as events.
 */
@RunWith(RobolectricTestRunner.class)
public class UartPresenterTest {

    private DeviceInfo device;
    /**
     * The assertions follow onMessage directly, so these tests rely on events reaching this plain
     * list on the test thread.
     */
    private final List<EventMessage> events = new ArrayList<>();
    private Disposable subscription;

    @Before
    public void registerSpeaker() {
        device = new DeviceInfo();
        device.setUuid("FF31F0AA");
        DeviceManager2.devicesByUuid.put(device.uuid, device);
        WAApplication.instance.currentDevice = device;
        subscription = EventBus.getInstance().toObservable().subscribe(events::add);
    }

    @After
    public void forgetSpeaker() {
        subscription.dispose();
        DeviceManager2.devicesByUuid.remove(device.uuid);
        WAApplication.instance.currentDevice = null;
    }

    @Test
    public void deletedAndEmptyAlarmsAndStoppedSpasAreKeptButNotPosted() {
        UartPresenter presenter = new UartPresenter(device.uuid);
        presenter.onMessage("MCU+PAS+ALM+030107300E01023202&");
        presenter.onMessage("MCU+PAS+ALM+0200000000000000&");
        presenter.onMessage("MCU+PAS+SPA+0103300103&");
        presenter.onMessage("MCU+PAS+SPA+0103300100&");
        // None of the four replies posts an event, yet the last sound-spa reply is stored whole on
        // the device, so each spa reply replaces the one before.
        assertTrue(events.isEmpty());
        assertEquals("MCU+PAS+SPA+0103300100&", device.soundSpaState);

        presenter.onMessage("MCU+PAS+ALM+020107300E01023202&");
        presenter.onMessage("MCU+PAS+SPA+0103300101&");
        // The alarm and spa replies that differ from those above are posted, in the order they
        // were received.
        assertEquals(2, events.size());
        assertEquals(EventMessage.EventType.EVENT_UPDATE_ALARM_LIST, events.get(0).getType());
        assertEquals(EventMessage.EventType.EVENT_UPDATE_SOUNDSPA, events.get(1).getType());
    }

    @Test
    public void cardStatesAndSensorValuesAreRead() {
        UartPresenter presenter = new UartPresenter(device.uuid);
        // The USB reply 001 sets usbEnabled and the MMC reply 000 clears mmcEnabled.
        presenter.onMessage("AXX+USB+001&");
        presenter.onMessage("AXX+MMC+000&");
        assertTrue(device.usbEnabled);
        assertFalse(device.mmcEnabled);
        presenter.onMessage("MCU+PAS+T025&");
        presenter.onMessage("MCU+PAS+B7&");
        // T025 is read as 25 and B7 as 7.
        assertEquals(25, device.temperature);
        assertEquals(7, device.brightness);
        presenter.onMessage("MCU+PAS+ON&");
        // get(0) also shows that none of the four replies before ON posted anything in this test.
        assertEquals(EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM, events.get(0).getType());
    }

    @Test
    public void sensorValuesKeepTheirInnerZeros() {
        UartPresenter presenter = new UartPresenter(device.uuid);
        presenter.onMessage("MCU+PAS+T020&");
        presenter.onMessage("MCU+PAS+B100&");
        // The leading zero of 020 is dropped but the trailing one is kept, giving 20; B100 keeps
        // both of its zeros.
        assertEquals(20, device.temperature);
        assertEquals(100, device.brightness);
    }

    @Test
    public void repliesForAnUnknownSpeakerAreDropped() {
        // FF31F0BB is not in devicesByUuid, so the reply is dropped even though a current device
        // is set.
        new UartPresenter("FF31F0BB").onMessage("MCU+PAS+ALM+020107300E01023202&");
        assertTrue(events.isEmpty());
    }
}
