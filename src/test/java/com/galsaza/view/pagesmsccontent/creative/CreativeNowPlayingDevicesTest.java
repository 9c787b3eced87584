/*
 * Lists two speakers, Kitchen and Den, through StandInSearch before each test and stops them after
 * it. The test opens CreativeNowPlayingDevices and taps Den's row. It then checks that the app's
 * current device, the stored uuid and the device channel all switch to Den, and that the page
 * closes.
 */
package com.galsaza.view.pagesmsccontent.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.ConnectionManager;
import com.galsaza.testing.StandInSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.speaker.StandInSpeaker;

/**
 * The "now playing on" speaker list: the speakers found on the network are listed, and the one
 * tapped becomes the speaker the app controls.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativeNowPlayingDevicesTest {

    private StandInSpeaker kitchen, den;

    @Before
    public void startSpeakers() throws Exception {
        kitchen = new StandInSpeaker("Kitchen");
        den = new StandInSpeaker("Den");
        StandInSearch.list(kitchen, den);
    }

    @After
    public void stopSpeakers() {
        StandInSearch.stop(kitchen, den);
    }

    @Test
    public void theTappedSpeakerBecomesCurrent() {
        ActivityController<CreativeNowPlayingDevices> controller = Robolectric.buildActivity(CreativeNowPlayingDevices.class).setup();
        CreativeNowPlayingDevices screen = controller.get();
        ListView list = screen.findViewById(R.id.vlist);
        assertEquals(2, list.getAdapter().getCount());
        // The test does not fix the row order, so Den's row is 0 when row 0 is Den and 1
        // otherwise.
        int denRow = ((DeviceInfo) list.getAdapter().getItem(0)).name.equals("Den") ? 0 : 1;
        DeviceInfo chosen = (DeviceInfo) list.getAdapter().getItem(denRow);

        // The click passes a row view built by the adapter, with Den's position used as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(denRow, null, list), denRow, denRow);

        // assertSame requires the very DeviceInfo object from the list, not an equal copy. The
        // channel must also be the one ConnectionManager holds for that uuid.
        assertSame(chosen, WAApplication.instance.currentDevice);
        assertEquals(chosen.uuid, CurrentDeviceStore.getInstance().getUuid());
        assertSame(ConnectionManager.getInstance().getChannel(chosen.uuid), WAApplication.instance.getDeviceChannel());
        assertTrue(screen.isFinishing());
    }
}
