/*
 * Checks how DeviceApi parses a speaker's httpapi.asp answers from a JDK HttpServer on a free
 * local port, whose handler replies with the text the answers map holds for each command; one test
 * uses a StandInSpeaker instead. Each test starts an asynchronous DeviceApi call whose callback
 * puts its result or error into a one-slot array, then waitFor drains Robolectric's main looper
 * until the slot fills.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.model.WifiNetwork;
import com.galsaza.http.StringResponseHandler;
import com.sun.net.httpserver.HttpServer;

import standin.speaker.StandInSpeaker;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The speaker's httpapi answers as DeviceApi reads them, from a speaker on 127.0.0.1 that answers
 * each command with the text set for it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceApiTest {

    private HttpServer speaker;
    /**
     * Command to response body, read by the server's thread while a test writes it, hence a
     * concurrent map; a command with no entry gets the body "unknown command".
     */
    private final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    private DeviceInfo device;

    @Before
    public void startSpeaker() throws Exception {
        speaker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        speaker.createContext("/httpapi.asp", exchange -> {
            // Only a leading "command=" is removed, so a request for command=getStatusEx looks up
            // the key getStatusEx.
            String command = exchange.getRequestURI().getQuery().replaceFirst("^command=", "");
            String body = answers.containsKey(command) ? answers.get(command) : "unknown command";
            byte[] bytes = body.getBytes("UTF-8");
            // Content-Length is the UTF-8 byte count, not the character count, so an answer with
            // multi-byte characters is sent whole.
            exchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        speaker.start();
        device = new DeviceInfo();
        // The port travels inside the ip string as host:port, which is how DeviceApi's requests
        // reach this server.
        device.setIp("127.0.0.1:" + speaker.getAddress().getPort());
    }

    @After
    public void stopSpeaker() {
        speaker.stop(0);
    }

    /**
     * Runs pending main-looper tasks up to 500 times, 10 ms apart (about 5 seconds), so callbacks
     * posted to the main looper can run; on timeout it returns quietly and the null slot fails the
     * next assertion.
     */
    private void waitFor(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void statusIsReadFromGetStatusEx() throws Exception {
        // The test expects DeviceName to become name, firmware firmwareVersion, NewVer
        // latestVersion and VersionUpdate "1" hasUpgrade; languages "1f" is read as hex, giving
        // 31, capability "0x20084000" is read despite its prefix, and battery_percent "80" becomes
        // the int 80.
        answers.put("getStatusEx", "{\"uuid\":\"FF31F09E\",\"DeviceName\":\"Kitchen\",\"ssid\":\"Kitchen_1234\","
                + "\"firmware\":\"4.2.8020\",\"VersionUpdate\":\"1\",\"NewVer\":\"4.2.9000\",\"essid\":\"486f6d65\","
                + "\"languages\":\"1f\",\"battery_percent\":\"80\",\"capability\":\"0x20084000\"}");
        final Object[] got = new Object[1];
        DeviceApi.queryStatus(device, new DeviceApi.StatusCallback() {
            public void onSuccess(String json, DeviceStatus status) { got[0] = status; }
            public void onFailure(Throwable t) { got[0] = t; }
        });
        waitFor(got);
        assertTrue(String.valueOf(got[0]), got[0] instanceof DeviceStatus);
        DeviceStatus status = (DeviceStatus) got[0];
        assertEquals("FF31F09E", status.uuid);
        assertEquals("Kitchen", status.name);
        assertEquals("4.2.8020", status.firmwareVersion);
        assertTrue(status.hasUpgrade());
        assertEquals("4.2.9000", status.latestVersion);
        assertEquals(0x1f, status.languageMask);
        assertEquals(80, status.getBatteryLevel());
        assertEquals(0x20084000, status.primaryFeatures);
    }

    /** Job "Status / device settings": a setting sent to the speaker shows in its next status. */
    @Test
    public void languageSetOnTheSpeakerShowsInItsStatus() throws Exception {
        // A StandInSpeaker keeps what a command sets, unlike the fixed answers map, so the
        // language can be read back.
        StandInSpeaker kitchen = new StandInSpeaker("Kitchen");
        DeviceInfo info = new DeviceInfo();
        info.setIp(kitchen.start());
        try {
            final Object[] sent = new Object[1];
            DeviceApi.setLanguage(info, "fr_fr", new StringResponseHandler() {
                public void handleSuccessText(String text) { sent[0] = text; }
                public void handleFailure(Throwable error) { sent[0] = error; }
            });
            // setLanguage must have answered OK before the status is asked for, or the query could
            // be answered before the change.
            waitFor(sent);
            assertEquals("OK", sent[0]);
            final Object[] got = new Object[1];
            DeviceApi.queryStatus(info, new DeviceApi.StatusCallback() {
                public void onSuccess(String json, DeviceStatus status) { got[0] = status; }
                public void onFailure(Throwable t) { got[0] = t; }
            });
            waitFor(got);
            DeviceStatus status = (DeviceStatus) got[0];
            assertEquals("Kitchen", status.name);
            assertEquals("fr_fr", status.language);
            assertEquals(kitchen.uuid, status.uuid);
        } finally {
            kitchen.stop();
        }
    }

    @Test
    public void statusThatIsNotJsonIsAFailure() throws Exception {
        // A body that is not JSON must end in onFailure, not in a status.
        answers.put("getStatusEx", "unknown command");
        final Object[] got = new Object[1];
        DeviceApi.queryStatus(device, new DeviceApi.StatusCallback() {
            public void onSuccess(String json, DeviceStatus status) { got[0] = status; }
            public void onFailure(Throwable t) { got[0] = t; }
        });
        waitFor(got);
        assertTrue(got[0] instanceof Throwable);
    }

    @Test
    public void truncatedApListKeepsTheCompleteEntries() throws Exception {
        // The body stops inside the second entry although res says 2; the parser must keep the
        // first, complete entry and drop the cut one, and read rssi and channel from the strings
        // "70" and "6".
        answers.put("wlanGetApListEx", "{\"res\":\"2\",\"aplist\":[{\"ssid\":\"486f6d65\",\"bssid\":\"aa:bb\",\"rssi\":\"70\","
                + "\"channel\":\"6\",\"auth\":\"WPA2PSK\",\"encry\":\"AES\",\"extch\":\"0\"},{\"ssid\":\"4f7468");
        final Object[] got = new Object[1];
        DeviceApi.getApList(device, new DeviceApi.ApListCallback() {
            public void onSuccess(String rawJson, List<WifiNetwork> networks) { got[0] = networks; }
            public void onFailure(Throwable t) { got[0] = t; }
        });
        waitFor(got);
        assertNotNull(got[0]);
        assertFalse(got[0] instanceof Throwable);
        @SuppressWarnings("unchecked")
        List<WifiNetwork> networks = (List<WifiNetwork>) got[0];
        assertEquals(1, networks.size());
        assertEquals("486f6d65", networks.get(0).ssid);
        assertEquals(70, networks.get(0).rssi);
        assertEquals(6, networks.get(0).channel);
        assertEquals("AES", networks.get(0).encryption);
    }
}
