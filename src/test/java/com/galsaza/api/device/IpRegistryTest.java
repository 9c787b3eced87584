/*
 * Starts a StandInSpeaker, passes its host:port to IpRegistry.register and waits up to about 10
 * seconds, 200 polls 50 ms apart, for the DeviceManager2 singleton to hold a device under "uuid:"
 * plus the speaker's uuid at that address. Because the singleton outlives the test, tearDown stops
 * its search as well as the speaker.
 */
package com.galsaza.api.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.service.DeviceManager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.speaker.StandInSpeaker;

/** A speaker the password broadcast reports is searched at its address and found. */
@RunWith(RobolectricTestRunner.class)
public class IpRegistryTest {
    private StandInSpeaker speaker;

    @After
    public void tearDown() {
        speaker.stop();
        DeviceManager2.getInstance().stopSearch();
    }

    @Test
    public void reportedAddressIsSearchedAndTheSpeakerFound() throws Exception {
        speaker = new StandInSpeaker("Bedroom");
        String host = speaker.start();
        // The list must start empty, or a device found earlier could pass the test.
        assertTrue(DeviceManager2.getInstance().getDevices().isEmpty());

        IpRegistry.register(host);
        for (int i = 0; i < 200 && DeviceManager2.getInstance().findByUuid("uuid:" + speaker.uuid) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(host, DeviceManager2.getInstance().findByUuid("uuid:" + speaker.uuid).ip);
    }
}
