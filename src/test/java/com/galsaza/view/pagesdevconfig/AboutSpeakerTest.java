/*
 * Drives AboutDeviceActivity against a StandInSpeaker that is started fresh for each test and set
 * as WAApplication's current device. Each test first sets up the speaker with a command through
 * SpeakerSetup.ask, opens the page and waits until the adapter has rows. It then finds rows by
 * their SettingItem key with value and position, and clicks those rows or their widgets. Results
 * are read back from the speaker's own JSON replies, its command log or the next started activity,
 * with waitUntil polling because the page's requests finish only later.
 */
package com.galsaza.view.pagesdevconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.adapter.DeviceSettingAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.SettingItem;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.view.dialog.ButtonDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;

import standin.speaker.StandInSpeaker;

/**
 * The speaker info page: rows read from the speaker's status, and a language change sent to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutSpeakerTest {
    /**
     * Started in setUp and stopped in tearDown, so each test begins from the speaker's starting
     * state and not from the changes an earlier test made.
     */
    private StandInSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        speaker = SpeakerSetup.start("Office");
        WAApplication.instance.currentDevice = SpeakerSetup.find("Office", speaker);
    }

    @After
    public void tearDown() {
        SpeakerSetup.stop(speaker);
    }

    /**
     * Does a linear scan by key, so the first row wins if keys repeat; returns null when no row
     * has the key.
     */
    private static String value(List<SettingItem> items, int key) {
        for (SettingItem item : items) {
            if (item.key == key) {
                return item.value;
            }
        }
        return null;
    }

    /**
     * Uses the same scan to give the index that performItemClick takes as both position and id;
     * returns -1 when the key is absent.
     */
    private static int position(List<SettingItem> items, int key) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key == key) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void infoFromTheSpeakerThenLanguageChangeAndHideSsid() throws Exception {
        // Hides the SSID on the speaker before the page opens, so the checkbox in the row keyed 14
        // must come up ticked from the speaker's own report.
        SpeakerSetup.ask(speaker, "setHideSSID:1");
        AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
        // The page fills its rows only after the speaker answers, so reading the items before this
        // would see an empty list.
        SpeakerSetup.waitUntil(() -> adapter.getCount() > 0);
        List<SettingItem> items = adapter.getItems();
        JSONObject status = new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx"));
        assertEquals("Office", value(items, 0));
        // The row keyed 3 may hold more than the bare version, so only its start is compared; the
        // row's value doubles as the failure message.
        assertTrue(value(items, 3), value(items, 3).startsWith(status.getString("firmware")));
        assertEquals(status.getString("ssid"), value(items, 1));

        int row = position(items, 9);
        // Clicking the row keyed 9 opens the language picker; the loop then clicks each TextView
        // in that dialog that reads French.
        list.performItemClick(list.getChildAt(row), row, row);
        Dialog picker = ShadowDialog.getLatestDialog();
        for (TextView t : SpeakerSetup.views(picker.getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().equals("French")) {
                t.performClick();
            }
        }
        SpeakerSetup.waitUntil(() -> "french".equals(new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("language")));

        // Hide SSID, ticked as the speaker reports it (the box sends no value, so no change is claimed)
        int hide = position(adapter.getItems(), 14);
        // getView with a null convertView builds a fresh row from the adapter's current item,
        // rather than using a child the list laid out earlier.
        CheckBox box = SpeakerSetup.views(adapter.getView(hide, null, list), CheckBox.class).get(0);
        assertTrue(box.isChecked());
    }

    /** Every command the speaker was told, one a line (its getsyslog log). */
    private String speakerLog() throws Exception {
        SpeakerSetup.ask(speaker, "getsyslog");
        // The getsyslog command comes first, and the log is then fetched over plain HTTP from the
        // speaker's host; try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL("http://" + speaker.getHost() + "/data/sys.log").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void firmwareCheckLeavesTheVoicePromptOn() throws Exception {
        // Turns the voice prompt on first, so the final check shows that the firmware check leaves
        // have_prompt at 1 rather than only finding it that way.
        SpeakerSetup.ask(speaker, "talksetPrompt:1");
        AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
        SpeakerSetup.waitUntil(() -> adapter.getCount() > 0);
        int row = position(adapter.getItems(), 3);
        list.performItemClick(list.getChildAt(row), row, row);
        // Polls the speaker's log until it names StartCheck, which proves the click on the row
        // keyed 3 reached the speaker before the prompt state is read.
        SpeakerSetup.waitUntil(() -> speakerLog().contains("StartCheck"));
        assertEquals(1, new JSONObject(SpeakerSetup.ask(speaker, "getAsrStatus")).getInt("have_prompt"));
    }

    @Test
    public void upgradeWithoutInternetOpensTheRouterPage() throws Exception {
        // With newer firmware on offer and the speaker in setup mode, accepting the upgrade from
        // the row keyed 3 must lead to DeviceConnectAPActivity instead.
        speaker.offerFirmware("4.2.9000");
        speaker.setSetupMode();
        AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
        // Waiting for hasUpgrade as well as for rows makes sure the click below meets the upgrade
        // offer and not a plain version row.
        SpeakerSetup.waitUntil(() -> adapter.getCount() > 0 && WAApplication.instance.currentDevice.status.hasUpgrade());
        int row = position(adapter.getItems(), 3);
        list.performItemClick(list.getChildAt(row), row, row);
        // the upgrade button of the offer (the dialog's right one)
        ((ButtonDialog) ShadowDialog.getLatestDialog()).cancelText.performClick();
        SpeakerSetup.waitUntil(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            // peekNextStartedActivity leaves the intent queued, so polling it again and again does
            // not use up the result.
            return next != null && next.getComponent().getClassName().equals(DeviceConnectAPActivity.class.getName());
        });
    }

    private static Switch passwordSwitch(ListView list, DeviceSettingAdapter adapter) {
        // Rebuilds the row keyed 21 on each call, so the switch state read after a refused
        // password comes from the adapter and not from the switch ticked earlier.
        return SpeakerSetup.views(adapter.getView(position(adapter.getItems(), 21), null, list), Switch.class).get(0);
    }

    private static void enterPassword(String text) {
        EditText edit = SpeakerSetup.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).get(0);
        edit.setText(text);
        // The IME done action submits the dialog's password as the keyboard's done key would,
        // without pressing a button.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void hotspotPasswordNeedsEightCharacters() throws Exception {
        AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
        SpeakerSetup.waitUntil(() -> adapter.getCount() > 0);
        // the speaker's hotspot has a password: the protection switch is on; off, the password goes
        Switch protection = passwordSwitch(list, adapter);
        assertTrue(protection.isChecked());
        // Turning protection off must set securemode to 0 on the speaker, and that off state is
        // the starting point for the refused password below.
        protection.setChecked(false);
        SpeakerSetup.waitUntil(() -> "0".equals(new JSONObject(SpeakerSetup.ask(speaker, "getNetwork")).getString("securemode")));

        protection.setChecked(true);
        // Five characters are refused, so the switch falls back to off and securemode stays 0;
        // this is checked at once because nothing should be sent.
        enterPassword("short");
        assertFalse(passwordSwitch(list, adapter).isChecked());
        assertEquals("0", new JSONObject(SpeakerSetup.ask(speaker, "getNetwork")).getString("securemode"));

        passwordSwitch(list, adapter).setChecked(true);
        // Eleven characters pass, and success shows up both as the psk on the speaker and as the
        // toast.
        enterPassword("longer-pass");
        SpeakerSetup.waitUntil(() -> "longer-pass".equals(new JSONObject(SpeakerSetup.ask(speaker, "getNetwork")).optString("psk")));
        assertEquals("The password has been reset", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreFactoryResetsTheSpeakerThenCloses() throws Exception {
        // A group name is set first so that the factory reset can be seen by the name no longer
        // showing in getStatusEx.
        SpeakerSetup.ask(speaker, "setGroupName:Upstairs");
        final AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.vlist);
        final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
        SpeakerSetup.waitUntil(() -> adapter.getCount() > 0);
        int row = position(adapter.getItems(), 11);
        list.performItemClick(list.getChildAt(row), row, row);
        for (TextView t : SpeakerSetup.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)) {
            if (t.getText().toString().equals(activity.getString(R.string.confirm))) {
                t.performClick();
            }
        }
        SpeakerSetup.waitUntil(() -> !"Upstairs".equals(new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("GroupName")));
        // The page closes only after the speaker has reset, so this waits on isFinishing, passing
        // 15 as waitUntil's second argument.
        SpeakerSetup.waitUntil(activity::isFinishing, 15);
    }

    private String window() throws Exception {
        // Reads the silent-upgrade window as the speaker stores it, for the polling below.
        return new JSONObject(SpeakerSetup.ask(speaker, "getStatusEx")).getString("silenceOTATime");
    }

    @Test
    public void automaticUpgradeOffClearsTheWindowAndOnSendsItAgain() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9 with no daylight saving, so the speaker's 23:0-1:0 reads 08:00-10:00
        // locally, as asserted for the row keyed 20; finally restores the zone because the default
        // applies to the whole JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SpeakerSetup.ask(speaker, "setMvRemoteSilenceOTATime:23:0-1:0");
            // The speaker's window reaches the app's device status only later, so the page opens
            // only once the window has arrived there.
            SpeakerSetup.waitUntil(() -> "23:0-1:0".equals(WAApplication.instance.currentDevice.status.silenceUpgradeTime));
            AboutDeviceActivity activity = Robolectric.buildActivity(AboutDeviceActivity.class).setup().get();
            final ListView list = activity.findViewById(R.id.vlist);
            final DeviceSettingAdapter adapter = (DeviceSettingAdapter) list.getAdapter();
            SpeakerSetup.waitUntil(() -> adapter.getCount() > 0);
            assertEquals("08:00-10:00", value(adapter.getItems(), 20));

            // The row keyed 19 holds the automatic-upgrade checkbox, taken from the list's
            // laid-out child for that position.
            CheckBox toggle = SpeakerSetup.views(list.getChildAt(position(adapter.getItems(), 19)), CheckBox.class).get(0);
            toggle.setChecked(true);   // no window kept yet: the window page opens
            toggle.setChecked(false);  // keeps the window, clears it on the speaker
            SpeakerSetup.waitUntil(() -> "".equals(window()));
            toggle.setChecked(true);   // sends the kept window again
            SpeakerSetup.waitUntil(() -> "23:0-1:0".equals(window()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
