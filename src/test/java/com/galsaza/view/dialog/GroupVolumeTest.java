/*
 * Checks the group volume dialog against two running speakers joined as a room, with Living Room
 * as master and Kitchen as slave. setUp joins Kitchen to Living Room's hotspot over DeviceChannel,
 * sets Kitchen's volume to 20, points the app's search at both hosts and waits until DeviceManager
 * lists Kitchen. Each test calls openDialog, which must run before drag because it fills the
 * dialog and group fields, and then reads volumes straight from the speakers. The group slider
 * moves every member by the same step: from an average of 25 (30 and 20), a drag to 45 is a step
 * of 20, giving 50 and 40.
 */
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
import com.galsaza.testing.StandInSearch;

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
        // start returns each speaker's host, which is used both for commands and for the search
        // list.
        String master = livingRoom.start();
        String slave = kitchen.start();
        // the kitchen joins the living room's hotspot, as the drag in the device list does
        DeviceChannel.get(slave, "ConnectMasterAp:ssid=" + hex("SoundSystem_Living_Room") + ":ch=6:auth=OPEN:encry=NONE:pwd=:chext=0");
        DeviceChannel.get(slave, "setPlayerCmd:vol:20");
        System.setProperty("speaker.search.hosts", master + "," + slave);
        DeviceManager2.getInstance().startSearch(WAApplication.instance);
        DeviceManager2.getInstance().refreshDevices();
        // Polls up to 100 times at 100 ms, about 10 seconds, for Kitchen to be listed; it does not
        // fail on timeout, so a later lookup may return null.
        for (int i = 0; i < 100 && DeviceManager.getInstance().getDevice(kitchen.uuid) == null; i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() {
        StandInSearch.stop(livingRoom, kitchen);
    }

    private VolumeDialog dialog;
    private SeekBar group;

    /** Opens the dialog on the room (master and slave) as the device list does. */
    private void openDialog() {
        // The master comes from DeviceManager2 and the slave from DeviceManager, the same managers
        // that setUp searched with and polled.
        DeviceInfo master = DeviceManager2.getInstance().getDevice(livingRoom.uuid);
        DeviceInfo slave = DeviceManager.getInstance().getDevice(kitchen.uuid);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new VolumeDialog(activity);
        dialog.setDevices(Arrays.asList(master, slave));
        dialog.showVolume(null);
        // the group slider is the list's header
        ListView list = dialog.findViewById(R.id.vlist);
        // Position 0 of the adapter is the header row, and its volseeker is the group slider kept
        // in group.
        group = list.getAdapter().getView(0, null, list).findViewById(R.id.vdevice_select_volseeker);
    }

    private void drag(int to) {
        // Calling the slider's own listener around setProgress makes the change arrive as a user
        // drag, with start, new value and stop in that order.
        SeekBar.OnSeekBarChangeListener user = shadowOf(group).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(group);
        group.setProgress(to);
        user.onStopTrackingTouch(group);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 100 ms, idling the main looper after each sleep so posted UI updates
        // run; it returns quietly on timeout and leaves the following assertions to report the
        // failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void groupSliderMovesMasterAndSlave() throws Exception {
        openDialog();
        assertEquals(25, group.getProgress()); // the average of 30 and 20
        drag(45);

        waitFor(() -> livingRoom.getVolume() == 50 && kitchen.getVolume() == 40);
        assertEquals(50, livingRoom.getVolume());
        assertEquals(40, kitchen.getVolume());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void volumeChangedOnTheSpeakerShowsInTheOpenDialog() throws Exception {
        openDialog();
        // The volume is changed on the speaker, not through the dialog, so the slider can only
        // follow by learning of the change from the speaker.
        DeviceChannel.get(livingRoom.getHost(), "setPlayerCmd:vol:70"); // its own volume knob

        waitFor(() -> group.getProgress() == 45);
        assertEquals(45, group.getProgress()); // (70 + 20) / 2
    }

    @Test
    public void speakerGoneFromTheRoomKeepsTheOthersControlled() throws Exception {
        openDialog();
        // Kitchen is stopped after the dialog has opened, so the dialog still holds it as a
        // member.
        kitchen.stop();
        DeviceManager2.getInstance().refreshDevices();
        waitFor(() -> DeviceManager.getInstance().getDevice(kitchen.uuid) == null);
        // Dragging from 25 to 45 is still a step of 20, so Living Room goes from 30 to 50.
        drag(45);

        waitFor(() -> livingRoom.getVolume() == 50);
        assertEquals(50, livingRoom.getVolume());
        assertEquals(null, DeviceManager.getInstance().getDevice(kitchen.uuid));
    }

    static String hex(String s) {
        // Each byte of the name, in the platform charset, becomes two upper-case hex digits, so n
        // bytes give 2n characters; %02X on a negative byte still gives two digits because
        // Formatter adds 256 to it.
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes()) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }
}
