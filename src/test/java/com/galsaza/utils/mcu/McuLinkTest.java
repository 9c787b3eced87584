package com.galsaza.utils.mcu;

import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.StandInSearch;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.view.pagesmsccontent.creative.lighting.model.LightingModelEntry;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

/**
 * The MCU link: the first MCU command to a found speaker opens its pass-through, the presenter asks
 * for the MCU state, and the speaker's replies and pushes come back as the app's events.
 */
@RunWith(RobolectricTestRunner.class)
public class McuLinkTest {

    private StandInSpeaker speaker;
    private McuPassThrough mcu;
    private DeviceInfo device;

    @Before
    public void startSpeaker() throws Exception {
        mcu = new McuPassThrough();
        mcu.alarms.add("020107300E01023202");
        mcu.soundSpas.add("0103300101");
        speaker = new StandInSpeaker("Bedroom");
        speaker.setMcuPort(mcu.start());
        device = StandInSearch.find(speaker);
    }

    @After
    public void stopSpeaker() throws Exception {
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    @Test
    public void repliesAndPushesBecomeEvents() throws Exception {
        WAApplication.instance.currentDevice = device;
        final List<EventMessage> events = new CopyOnWriteArrayList<>();
        Disposable subscription = EventBus.getInstance().toObservable().subscribe(events::add);

        McuCommands.sendDeviceCommand(device);
        waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA) != null
                && mcu.received.contains("MCU+PAS+RTC+&"));
        mcu.pushLighting("1110050820011ffa0e1ff00000000000000000000000000000000000000000000000000Lamp\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r2");
        waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM) != null);
        subscription.dispose();

        LightingModelEntry alarm = (LightingModelEntry) of(events, EventMessage.EventType.EVENT_UPDATE_ALARM_LIST).getData();
        assertEquals(device.uuid, alarm.getModel().uuid);
        assertEquals("MCU+PAS+ALM+020107300E01023202&", alarm.getName());
        assertEquals("MCU+PAS+SPA+0103300101&", of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA).getData());
        assertTrue(((String) of(events, EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM).getData()).startsWith("MCU+PAS+LGT+111"));
        assertTrue(mcu.received.contains("MCU+USB+GET&MCU+MMC+GET&"));
        // The query McuCommands sends has the text the tree gives it: none.
        assertTrue(mcu.received.contains(""));
    }

    private static EventMessage of(List<EventMessage> events, EventMessage.EventType type) {
        for (EventMessage event : new ArrayList<>(events)) {
            if (event.getType() == type) {
                return event;
            }
        }
        return null;
    }
}
