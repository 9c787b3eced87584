/*
 * Drives a speaker's settings page against two speakers started by SpeakerSetup, and checks each
 * result on the speaker itself rather than in the app's state. Each test first calls openSettings,
 * which points WAApplication's current device at one speaker before the activity is built. It then
 * acts on the page's views and polls the speaker with SpeakerSetup.ask until the change shows.
 * setUp and tearDown start and stop both speakers around every test, so each test begins with
 * speakers named Kitchen and Bath, and SpeakerSetup.find resolves the app's device for a name
 * among them.
 */
package com.galsaza.view.devsetting.creative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.service.DeviceManager;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.pagesdevconfig.AboutDeviceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.speaker.StandInSpeaker;

/**
 * A speaker's settings as the device list's settings icon opens them: the page, renaming, the
 * input source, making a room, and the info page.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSettingsJobsTest {
    private StandInSpeaker kitchen;
    private StandInSpeaker bath;

    /**
     * Both speakers are started fresh for each test, so a rename, room or reset made in one test
     * does not carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        kitchen = SpeakerSetup.start("Kitchen");
        bath = SpeakerSetup.start("Bath");
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(kitchen, bath);
    }

    /** What the settings icon of a row does: that speaker becomes current and the settings open. */
    private CreativeDevSettingActivity openSettings(String name) throws Exception {
        // The current device is set before the activity is built because the page is set up for
        // that speaker; settingsShowTheSpeaker relies on this to see Kitchen in the name field.
        WAApplication.instance.currentDevice = SpeakerSetup.find(name, kitchen, bath);
        return Robolectric.buildActivity(CreativeDevSettingActivity.class).setup().get();
    }

    private String status(StandInSpeaker s, String key) throws Exception {
        // Reads the speaker's own answer to getStatusEx, so a check passes only once the speaker
        // has stored the value, not merely when the app shows it.
        return new JSONObject(SpeakerSetup.ask(s, "getStatusEx")).getString(key);
    }

    @Test
    public void settingsShowTheSpeaker() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        assertEquals("Kitchen", ((EditText) activity.findViewById(R.id.et_name)).getText().toString());
        assertEquals("Speaker Settings", ((TextView) activity.findViewById(R.id.vtitle)).getText().toString());
    }

    @Test
    public void renameSendsTheNewName() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        EditText name = activity.findViewById(R.id.et_name);
        name.setText("Big Kitchen");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Polls the speaker until its DeviceName reads the new name.
        SpeakerSetup.waitUntil(() -> "Big Kitchen".equals(status(kitchen, "DeviceName")));
        // Looking the speaker up under the new name checks the app's side of the rename as well as
        // the speaker's.
        SpeakerSetup.find("Big Kitchen", kitchen, bath);
    }

    @Test
    public void renameThatKeepsFailingClosesTheSpinner() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        // The speaker is stopped before the rename, so every request sent to it fails.
        kitchen.stop();
        EditText name = activity.findViewById(R.id.et_name);
        name.setText("Big Kitchen");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper lets the spinner dialog show before it is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        // The spinner must close by itself after the failed attempts, within the larger limit of
        // 40 passed here.
        SpeakerSetup.waitUntil(() -> !spinner.isShowing(), 40);
    }

    @Test
    public void sourceRowSwitchesTheInput() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        activity.findViewById(R.id.rl_source).performClick();
        // Idling lets the source list fill before its rows are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.vlist);
        int wifi = -1;
        // Only rows already created as children of the list are scanned, and every row titled
        // Bluetooth gets a click.
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.source_title)).getText().toString().equals("Bluetooth")) {
                list.performItemClick(list.getChildAt(i), i, 0);
            }
        }
        // The switch counts once the speaker's getPlayerStatus reports mode "41".
        SpeakerSetup.waitUntil(() -> "41".equals(new JSONObject(SpeakerSetup.ask(kitchen, "getPlayerStatus")).getString("mode")));
    }

    @Test
    public void roomOfTwoSpeakers() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        // The first vmore press opens the list in vlist, row 1 of that list is tapped, and a
        // second vmore press completes the room.
        activity.findViewById(R.id.vmore).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.vlist);
        list.performItemClick(list.getChildAt(1), 1, 1);
        activity.findViewById(R.id.vmore).performClick();
        // Kitchen is the current device here, so its uuid is the master that Bath's entry must
        // name.
        final String kitchenUuid = WAApplication.instance.currentDevice.uuid;
        // Bath's uuid is read from the speaker itself, and the room counts as made once the app's
        // DeviceManager entry for that uuid names Kitchen as master; a null entry means the app
        // has not listed Bath yet.
        SpeakerSetup.waitUntil(() -> {
            DeviceInfo member = DeviceManager.getInstance().getDevice(
                    new JSONObject(SpeakerSetup.ask(bath, "getStatusEx")).getString("uuid"));
            return member != null && kitchenUuid.equals(member.masterUuid);
        }, 40);
        assertTrue(status(kitchen, "GroupName").startsWith("Group"));
    }

    @Test
    public void infoRowOpensTheSpeakerInfo() throws Exception {
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        activity.findViewById(R.id.rl_info).performClick();
        // Only the next started intent is checked, by the class it targets; the info page itself
        // is never built.
        assertEquals(AboutDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgetResetsTheSpeakerThenLeavesSettings() throws Exception {
        // The group name is set to Old first, so that a reset shows up as that name changing on
        // the speaker.
        SpeakerSetup.ask(kitchen, "setGroupName:Old");
        CreativeDevSettingActivity activity = openSettings("Kitchen");
        activity.findViewById(R.id.rl_refactory).performClick();
        // The confirmation is a PopupWindow, read as the latest one the application recorded, and
        // its first Button is pressed.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SpeakerSetup.views(popup.getContentView(), Button.class).get(0).performClick();
        SpeakerSetup.waitUntil(() -> !"Old".equals(status(kitchen, "GroupName")));
        // After the reset the settings page must finish itself, within a limit of 15.
        SpeakerSetup.waitUntil(activity::isFinishing, 15);
    }
}
