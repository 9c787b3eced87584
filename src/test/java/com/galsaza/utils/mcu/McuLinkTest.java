package com.galsaza.utils.mcu;

import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.testing.StandInSearch;
import com.galsaza.utils.ByteUtils;
import com.galsaza.utils.event.EventBus;
import com.galsaza.utils.event.EventMessage;
import com.galsaza.utils.mcu.lumisound.SocketCommThread;
import com.galsaza.view.pagesmsccontent.creative.lighting.model.LightingModelEntry;

import io.reactivex.disposables.Disposable;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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
        // Each seeded entry comes back to the app framed as MCU+PAS+ALM+…& or MCU+PAS+SPA+…&, as
        // the assertions below show.
        mcu.alarms.add("020107300E01023202");
        mcu.soundSpas.add("0103300101");
        speaker = new StandInSpeaker("Bedroom");
        speaker.setMcuPort(mcu.start());
        device = StandInSearch.find(speaker);
    }

    @After
    public void stopSpeaker() throws Exception {
        // The search is stopped before the pass-through it reaches the MCU through.
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    @Test
    public void repliesAndPushesBecomeEvents() throws Exception {
        WAApplication.instance.currentDevice = device;
        final List<EventMessage> events = new CopyOnWriteArrayList<>();
        Disposable subscription = EventBus.getInstance().toObservable().subscribe(events::add);

        // The first MCU command opens the pass-through. Waiting for both the sound-spa event and
        // the RTC query shows that replies flow back and that the presenter has sent its state
        // request.
        McuCommands.sendDeviceCommand(device);
        waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA) != null
                && mcu.received.contains("MCU+PAS+RTC+&"));
        // This is a push the speaker sends unasked, not a reply, and it must still surface as a
        // light-item event.
        mcu.pushLighting("1110050820011ffa0e1ff00000000000000000000000000000000000000000000000000Lamp\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r\r2");
        waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM) != null);
        // Disposed before the assertions, so nothing posted later grows the list they read.
        subscription.dispose();

        // The alarm event carries a LightingModelEntry whose model is this device and whose name
        // is the raw reply frame.
        LightingModelEntry alarm = (LightingModelEntry) of(events, EventMessage.EventType.EVENT_UPDATE_ALARM_LIST).getData();
        assertEquals(device.uuid, alarm.getModel().uuid);
        assertEquals("MCU+PAS+ALM+020107300E01023202&", alarm.getName());
        assertEquals("MCU+PAS+SPA+0103300101&", of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA).getData());
        assertTrue(((String) of(events, EventMessage.EventType.EVENT_UPDATE_LIGHT_ITEM).getData()).startsWith("MCU+PAS+LGT+111"));
        // The USB and MMC queries arrive joined in a single write.
        assertTrue(mcu.received.contains("MCU+USB+GET&MCU+MMC+GET&"));
        // The query McuCommands sends has the text the tree gives it: none.
        assertTrue(mcu.received.contains(""));
    }

    @Test
    public void aFrameThatArrivesInTwoPartsIsReadWhole() throws Exception {
        WAApplication.instance.currentDevice = device;
        final List<EventMessage> events = new CopyOnWriteArrayList<>();
        Disposable subscription = EventBus.getInstance().toObservable().subscribe(events::add);
        byte[] payload = "MCU+PAS+SPA+0103300101&".getBytes("utf-8");
        // A header of 20 zero bytes with only the length written: 23 here, the byte count of the
        // payload.
        byte[] header = new byte[20];
        ByteUtils.writeInt(header, 4, payload.length);
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single link.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketCommThread link = new SocketCommThread("lumisound", "127.0.0.1", server.getLocalPort());
            // connect() alone starts a reader, without start(); the reset test below relies on the
            // same behaviour.
            link.connect();
            // The header, then the payload a moment later, then the speaker closes the link.
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                out.write(header);
                out.flush();
                // The 300 ms gap lets the reader see the header before its payload has arrived, so
                // the event only appears if the reader waits for the rest of the frame.
                Thread.sleep(300);
                out.write(payload);
            }
            waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA) != null);
            link.disconnect();
        }
        subscription.dispose();
        assertEquals("MCU+PAS+SPA+0103300101&", of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA).getData());
    }

    @Test
    public void aQueuedMessageIsWrittenToTheSpeaker() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketCommThread link = new SocketCommThread("lumisound", "127.0.0.1", server.getLocalPort());
            link.start();
            try (Socket client = server.accept()) {
                // With a 20 s read timeout, readFully throws instead of hanging if the frame never
                // comes.
                client.setSoTimeout(20 * 1000);
                link.sendCommand("MCU+PAS+RTC+&");
                // 33 bytes: the 20-byte header plus the 13 bytes of "MCU+PAS+RTC+&".
                byte[] frame = new byte[20 + 13];
                new DataInputStream(client.getInputStream()).readFully(frame);
                // The length field at offset 4 holds 13, and the payload starts right after the
                // header at offset 20.
                assertEquals(13, ByteUtils.readInt(frame, 4));
                assertEquals("MCU+PAS+RTC+&", new String(frame, 20, 13, "utf-8"));
            }
            link.disconnect();
        }
    }

    @Test
    public void aSpeakerReachedOnlyOnTheRetryIsStillRead() throws Exception {
        WAApplication.instance.currentDevice = device;
        final List<EventMessage> events = new CopyOnWriteArrayList<>();
        Disposable subscription = EventBus.getInstance().toObservable().subscribe(events::add);
        byte[] payload = "MCU+PAS+SPA+0103300101&".getBytes("utf-8");
        byte[] header = new byte[20];
        ByteUtils.writeInt(header, 4, payload.length);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketCommThread link = new SocketCommThread("lumisound", "127.0.0.1", server.getLocalPort()) {
                // This flag is false on the first call only, so that call is the one skipped.
                boolean started;

                @Override
                public void connect() {
                    // The speaker is not reachable yet when the thread starts, so its first connect gets no socket.
                    if (started) {
                        super.connect();
                    }
                    started = true;
                }
            };
            // accept() below blocks with no timeout until the thread's second connect, so the test
            // goes on only if the thread retries.
            link.start();
            try (Socket client = server.accept()) {
                client.getOutputStream().write(header);
                client.getOutputStream().write(payload);
                waitFor(() -> of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA) != null);
            }
            link.disconnect();
        }
        subscription.dispose();
        assertEquals("MCU+PAS+SPA+0103300101&", of(events, EventMessage.EventType.EVENT_UPDATE_SOUNDSPA).getData());
    }

    @Test
    public void aResetLinkEndsItsReader() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SocketCommThread link = new SocketCommThread("lumisound", "127.0.0.1", server.getLocalPort());
            // Reader threads are found by class name, so the threads alive before connect are
            // subtracted, leaving exactly the one this link started.
            List<Thread> before = readers();
            link.connect();
            List<Thread> started = readers();
            started.removeAll(before);
            assertEquals(1, started.size());
            // The speaker drops the link with a reset while the reader waits for a frame.
            try (Socket client = server.accept()) {
                // SO_LINGER on with a zero timeout makes close send a TCP reset instead of a
                // normal end of stream, so the waiting reader sees a reset connection.
                client.setSoLinger(true, 0);
            }
            // Polls for up to 15 s in 100 ms steps. ended is read before disconnect, so disconnect
            // cannot be what stops the thread.
            long end = System.currentTimeMillis() + 15000;
            while (started.get(0).isAlive() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            boolean ended = !started.get(0).isAlive();
            link.disconnect();
            assertTrue(ended);
        }
    }

    /** The link's reader threads alive now. */
    private static List<Thread> readers() {
        List<Thread> out = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches threads whose class is nested in SocketCommThread, whose binary names carry
            // a "$" suffix.
            if (thread.getClass().getName().startsWith(SocketCommThread.class.getName() + "$")) {
                out.add(thread);
            }
        }
        return out;
    }

    private static EventMessage of(List<EventMessage> events, EventMessage.EventType type) {
        // Scans a copy and returns the first event of the type, or null; the waitFor conditions
        // read null as "not yet".
        for (EventMessage event : new ArrayList<>(events)) {
            if (event.getType() == type) {
                return event;
            }
        }
        return null;
    }
}
