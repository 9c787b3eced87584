/*
 * Drives the app's firmware upgrade screens against a StandInSpeaker that setUp starts and offers
 * version 4.2.9000, then checks through the speaker's own getStatusEx answer that the firmware
 * really changed. Each test builds an upgrade activity, either directly or from the main screen's
 * badge and its dialog, and hands it to runsToTheNewFirmware, which waits for the completion
 * dialog read by dialogText. One test instead stops the speaker partway and moves the main
 * looper's clock forward, while a second speaker of the same model is also running, to reach the
 * failure dialog.
 */
package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.dialog.AlertDialog2;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.speaker.StandInSpeaker;

/**
 * The upgrade screens (the older and the newer one, the newer reached from the speaker list's upgrade
 * badge) run the speaker's upgrade through its stages (an older speaker's through the RomUpdater) and
 * report it done once the speaker is back with the new firmware.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {
    /**
     * Started anew in setUp for each test and stopped in tearDown, so no test sees another's
     * firmware or restart state.
     */
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Attic");
        speaker.offerFirmware("4.2.9000");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Attic", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    /**
     * Joins the text of every TextView in the latest dialog's window, each followed by '|', so a
     * dialog showing "Done" and "OK" gives "Done|OK|". With no dialog, or one already dismissed,
     * it gives "", which contains none of the phrases the tests wait for.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (TextView t : SpeakerSetup.views(dialog.getWindow().getDecorView(), TextView.class)) {
            b.append(t.getText()).append('|');
        }
        return b.toString();
    }

    /**
     * Passes only when the completion dialog appears and the speaker itself reports 4.2.9000 in
     * the firmware field of its getStatusEx JSON, so the message alone is not enough. The activity
     * comes back unchanged so the caller can go on inspecting it.
     */
    private Activity runsToTheNewFirmware(Activity activity) throws Exception {
        SpeakerSetup.waitUntil(() -> dialogText().contains("The upgrade is complete"), 40);
        assertEquals("4.2.9000", new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("firmware"));
        return activity;
    }

    @Test
    public void upgradeRunsToTheNewFirmware() throws Exception {
        runsToTheNewFirmware(Robolectric.buildActivity(DeviceUpgradeActivity.class).setup().get());
    }

    @Test
    public void upgradeIsNotReportedDoneByAnotherSpeakerOfTheSameModel() throws Exception {
        // a second speaker of the same model, already on the new firmware
        StandInSpeaker den = SpeakerSetup.start("Den");
        den.offerFirmware("4.2.9000");
        // Den's update is started and its download status polled twelve times, then 2.5 s of real
        // time pass, all before the upgrade screen is built.
        SpeakerSetup.ask(den, "getMvRemoteUpdateStart");
        for (int i = 0; i < 12; i++) {
            SpeakerSetup.ask(den, "getMvRomDownloadStatus");
        }
        Thread.sleep(2500);
        SpeakerSetup.find("Den", speaker, den);
        try {
            Activity activity = Robolectric.buildActivity(DeviceUpgradeActivity.class).setup().get();
            TextView reboot = activity.findViewById(R.id.id_txt_reboot_precent);
            // Text in the reboot percentage view marks the point the screen has reached before the
            // speaker is taken away.
            SpeakerSetup.waitUntil(() -> reboot.getText().length() > 0, 40);
            // the speaker being upgraded does not come back from its restart
            speaker.stop();
            // Waits until DeviceManager2 returns no device for Attic's uuid, so the app itself has
            // lost the speaker before the looper's clock is moved.
            SpeakerSetup.waitUntil(() -> com.galsaza.service.DeviceManager2.getInstance().getDevice(speaker.uuid) == null);
            Thread.sleep(3000);
            // After a 3 s real pause, idleFor moves the main looper's clock forward 131 seconds
            // and runs every main-thread task due within that span, so delayed checks fire without
            // waiting in real time.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(131));

            // The dialog's text doubles as the assertion message, so a failure shows what was
            // reported instead.
            assertTrue(dialogText(), dialogText().contains("The speaker did not come back after restarting"));
        } finally {
            SpeakerSetup.stop(den);
        }
    }

    @Test
    public void newUpgradeScreenRunsToTheNewFirmware() throws Exception {
        // from the launcher: the speaker's row shows the upgrade badge, which offers the new firmware
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MusicContentPagersActivity main = Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup().get();
        final ListView list = main.findViewById(R.id.vdslv);
        // The badge may exist before it is visible, so both findViewById and isShown are checked
        // before it is clicked.
        SpeakerSetup.waitUntil(() -> list.findViewById(R.id.vdev_update_new) != null && list.findViewById(R.id.vdev_update_new).isShown());
        list.findViewById(R.id.vdev_update_new).performClick();
        assertTrue(dialogText(), dialogText().contains("4.2.9000"));
        ((AlertDialog2) ShadowDialog.getLatestDialog()).actionText.performClick();
        // Robolectric does not launch the activity that the dialog's action starts;
        // getNextStartedActivity returns its Intent, and the new screen is built from it, extras
        // included.
        Activity activity = Robolectric.buildActivity(DeviceNewUpgradeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        runsToTheNewFirmware(activity);
        // each step tells its state (the download's from its sizes), in a colour its panel doesn't have
        assertEquals("Download: Downloaded", ((TextView) activity.findViewById(R.id.vdownload_step)).getText().toString());
        assertEquals("Upgrade: Upgraded", ((TextView) activity.findViewById(R.id.vupgrade_step)).getText().toString());
        // The upgrade step's text colour must differ from the panel's background colour; the cast
        // requires vparentview's background to be a ColorDrawable.
        assertNotEquals(((ColorDrawable) activity.findViewById(R.id.vparentview).getBackground()).getColor(), ((TextView) activity.findViewById(R.id.vupgrade_step)).getCurrentTextColor());
    }

    @Test
    public void newUpgradeScreenRunsASpeakerWithItsOwnProductNameToTheNewFirmware() throws Exception {
        speaker.setPrivateProject("Attic_Box");
        // The screen is built only once the app's currentDevice reports the new model name.
        SpeakerSetup.waitUntil(() -> "Attic_Box".equals(WAApplication.instance.currentDevice.status.modelName));
        runsToTheNewFirmware(Robolectric.buildActivity(DeviceNewUpgradeActivity.class).setup().get());
    }

    @Test
    public void newUpgradeScreenRunsAnOlderSpeakerThroughTheRomUpdaterToTheNewFirmware() throws Exception {
        speaker.setOlderFirmware();
        runsToTheNewFirmware(Robolectric.buildActivity(DeviceNewUpgradeActivity.class).setup().get());
    }
}
