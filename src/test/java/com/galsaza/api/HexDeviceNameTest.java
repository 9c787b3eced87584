/*
 * Sends a name holding '#' and a non-ASCII letter through MultiroomApi.setDeviceName with the
 * static AppConfig.hexDeviceNameEnabled switched on, then expects DeviceApi.queryStatus on the
 * same StandInSpeaker to return it unchanged. The flag is put back to false after the test so
 * later tests see it off.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.http.StringResponseHandler;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.DeviceStatus;
import com.galsaza.utils.ByteUtils;

import app.core.AppConfig;
import standin.speaker.StandInSpeaker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A speaker name with '#' goes to the speaker as hex of its UTF-8 bytes (setHexDeviceName) and
 * comes back readable in its status; the speaker's hex SSIDs read back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class HexDeviceNameTest {

    private final StandInSpeaker speaker = new StandInSpeaker("Kitchen");

    @After
    public void stop() {
        AppConfig.hexDeviceNameEnabled = false;
        speaker.stop();
    }

    /**
     * Up to 500 main-looper drains 10 ms apart, stopping once the slot is filled.
     */
    private static void waitFor(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void nameWithHashTravelsAsHex() throws Exception {
        AppConfig.hexDeviceNameEnabled = true;
        DeviceInfo device = new DeviceInfo();
        device.setIp(speaker.start());
        final Object[] sent = new Object[1];
        MultiroomApi.setDeviceName(device, "Salon #2 Café", new StringResponseHandler() {
            public void handleSuccessText(String text) { sent[0] = text; }
            public void handleFailure(Throwable error) { sent[0] = error; }
        });
        waitFor(sent);
        assertEquals("OK", sent[0]);

        final Object[] got = new Object[1];
        DeviceApi.queryStatus(device, new DeviceApi.StatusCallback() {
            public void onSuccess(String json, DeviceStatus status) { got[0] = status; }
            public void onFailure(Throwable t) { got[0] = t; }
        });
        waitFor(got);
        assertEquals("Salon #2 Café", ((DeviceStatus) got[0]).name);
        // Hex of the UTF-8 bytes, upper-cased, must decode back to the same name, so decode
        // accepts upper-case digits and the two bytes of é.
        assertEquals("Salon #2 Café", ByteUtils.decode(ByteUtils.toHexString("Salon #2 Café".getBytes("UTF-8")).toUpperCase()));
        // Input that is not hex comes back as it is.
        assertEquals("not hex", ByteUtils.decode("not hex"));
    }
}
