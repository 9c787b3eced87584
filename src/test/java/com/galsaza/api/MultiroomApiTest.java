/*
 * Tests MultiroomApi against two StandInSpeaker instances, Kitchen as master and Bath joined to it
 * as slave. startRoom builds that room over plain HTTP before MultiroomApi is used: it reads the
 * master's ssid from getStatusEx and sends ConnectMasterAp with that ssid in hex to the slave.
 * Each test then waits for a callback, or for the slave's volume, while draining the main looper.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.DeviceInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/**
 * The group commands the speaker list's drag and group volume rest on, sent by MultiroomApi to a
 * stand-in master with a stand-in speaker in its room.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiroomApiTest {

    private StandInSpeaker kitchen, bath;
    private DeviceInfo master, slave;

    /**
     * Blocking GET of /httpapi.asp with the command appended unescaped, used only for setup; the
     * \A delimiter makes Scanner return the whole body as one token.
     */
    static String command(String host, String command) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/httpapi.asp?command=" + command).openConnection();
        InputStream in = c.getInputStream();
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return text;
    }

    /**
     * Lower-case two-digit hex of each byte in the platform's default charset; 'A' gives 41, and a
     * negative byte prints as its unsigned value, so (byte) 0xE9 gives e9.
     */
    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes()) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    @Before
    public void startRoom() throws Exception {
        kitchen = new StandInSpeaker("Kitchen");
        bath = new StandInSpeaker("Bath");
        master = new DeviceInfo();
        master.setIp(kitchen.start());
        master.setUuid(kitchen.uuid);
        slave = new DeviceInfo();
        slave.setIp(bath.start());
        String ssid = new JSONObject(command(master.ip, "getStatusEx")).getString("ssid");
        // Setup fails here unless the slave answers OK to joining the master's network, given as
        // open on channel 6 with an empty password.
        assertEquals("OK", command(slave.ip, "ConnectMasterAp:ssid=" + hex(ssid) + ":ch=6:auth=OPEN:encry=NONE:pwd=:chext=0"));
    }

    @After
    public void stopRoom() {
        kitchen.stop();
        bath.stop();
    }

    private static void await(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Asks the master for its slaves and fails unless a List came back; the message prints an
     * error otherwise.
     */
    private List<DeviceInfo> slaves() throws Exception {
        final Object[] got = new Object[1];
        MultiroomApi.getSlaveList(master, new MultiroomApi.SlaveListCallback() {
            public void onSuccess(List<DeviceInfo> list) { got[0] = list; }
            public void onFailure(Throwable t) { got[0] = t; }
        });
        await(got);
        assertTrue(String.valueOf(got[0]), got[0] instanceof List);
        @SuppressWarnings("unchecked")
        List<DeviceInfo> list = (List<DeviceInfo>) got[0];
        return list;
    }

    @Test
    public void slaveListNamesTheRoomsMembers() throws Exception {
        List<DeviceInfo> list = slaves();
        assertEquals(1, list.size());
        DeviceInfo member = list.get(0);
        assertEquals("Bath", member.name);
        assertEquals("slave", member.role);
        // A freshly joined slave reports unmask; maskSlave below turns this into mask.
        assertEquals("unmask", member.maskState);
        assertEquals(kitchen.uuid, member.masterUuid);
        assertEquals(slave.ip, member.ip);
    }

    @Test
    public void slaveVolumeIsSetThroughTheMaster() throws Exception {
        // setSlaveVolume takes no callback, so the slave's own volume is polled for about 5
        // seconds; the call goes to the master yet must change the slave.
        MultiroomApi.setSlaveVolume(master, slave, 55);
        for (int i = 0; i < 500 && bath.getVolume() != 55; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(55, bath.getVolume());
    }

    @Test
    public void maskedThenKickedOutSlaveLeavesTheRoom() throws Exception {
        final Object[] masked = new Object[1];
        MultiroomApi.maskSlave(master.ip, slave.ip, new MultiroomApi.StringResultCallback() {
            public void onSuccess(String s) { masked[0] = s; }
            public void onFailure(Throwable t) { masked[0] = t; }
        });
        await(masked);
        // Masking keeps the slave listed, with only maskState changed.
        assertEquals("mask", slaves().get(0).maskState);

        final Object[] kicked = new Object[1];
        MultiroomApi.kickoutSlave(master.ip, slave.ip, new MultiroomApi.StringResultCallback() {
            public void onSuccess(String s) { kicked[0] = s; }
            public void onFailure(Throwable t) { kicked[0] = t; }
        });
        await(kicked);
        // After kickout the master lists no slaves at all.
        assertTrue(slaves().isEmpty());
    }
}
