package com.galsaza.view.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SeekBar;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceChannel;
import com.galsaza.service.DeviceManager;
import com.galsaza.service.DeviceManager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.speaker.StandInSpeaker;

/** The group volume dialog moves every speaker of a room by the same step, on the speakers themselves. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class GroupVolumeTest {

    private StandInSpeaker livingRoom;
    private StandInSpeaker kitchen;

    @Before
    public void setUp() throws Exception {
        livingRoom = new StandInSpeaker("Living Room");
        kitchen = new StandInSpeaker("Kitchen");
        String master = livingRoom.start();
        String slave = kitchen.start();
        // the kitchen joins the living room's hotspot, as the drag in the device list does
        DeviceChannel.get(slave, "ConnectMasterAp:ssid=" + hex("SoundSystem_Living_Room") + ":ch=6:auth=OPEN:encry=NONE:pwd=:chext=0");
        DeviceChannel.get(slave, "setPlayerCmd:vol:20");
        System.setProperty("speaker.search.hosts", master + "," + slave);
        DeviceManager2.getInstance().startSearch(WAApplication.instance);
        DeviceManager2.getInstance().refreshDevices();
        for (int i = 0; i < 100 && DeviceManager.getInstance().getDevice(kitchen.uuid) == null; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        DeviceManager2.getInstance().stopSearch();
        System.clearProperty("speaker.search.hosts");
        livingRoom.stop();
        kitchen.stop();
    }

    @Test
    public void groupSliderMovesMasterAndSlave() throws Exception {
        DeviceInfo master = DeviceManager2.getInstance().getDevice(livingRoom.uuid);
        DeviceInfo slave = DeviceManager.getInstance().getDevice(kitchen.uuid);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VolumeDialog dialog = new VolumeDialog(activity);
        dialog.setDevices(Arrays.asList(master, slave));
        dialog.showVolume(null);

        // the group slider is the list's header, at the average of 30 and 20
        ListView list = dialog.findViewById(R.id.vlist);
        SeekBar group = list.getAdapter().getView(0, null, list).findViewById(R.id.vdevice_select_volseeker);
        assertEquals(25, group.getProgress());
        SeekBar.OnSeekBarChangeListener user = shadowOf(group).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(group);
        group.setProgress(45);
        user.onStopTrackingTouch(group);

        for (int i = 0; i < 50 && (livingRoom.getVolume() != 50 || kitchen.getVolume() != 40); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(50, livingRoom.getVolume());
        assertEquals(40, kitchen.getVolume());
        assertTrue(dialog.isShowing());
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes()) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }
}
