package com.galsaza.view.alarm;

import static com.galsaza.testing.StandInSearch.text;
import static com.galsaza.testing.StandInSearch.top;
import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.galsaza.model.creative.lighting.AlarmStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.testing.SpeakerSetup;
import com.galsaza.testing.StandInSearch;
import com.galsaza.utils.ByteUtils;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

/**
 * The alarm pages, opened the way Tools opens them: the speaker's alarms, adding one (time, repeat
 * days, music: a built-in song, then one of the speaker's presets), switching one off and deleting one.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmJobsTest {

    private StandInSpeaker speaker;
    private McuPassThrough mcu;
    private DeviceInfo device;
    private org.robolectric.android.controller.ActivityController<ContainerActivity> overview;

    @Before
    public void startSpeaker() throws Exception {
        // A fresh start of the app: no speaker's alarms loaded yet.
        AlarmStore.alarms = new java.util.ArrayList<>();
        mcu = new McuPassThrough();
        mcu.alarms.add("020107300E01023202");
        mcu.alarms.add("02022115FE01013200");
        speaker = StandInSearch.creative(mcu);
        // The speaker's preset 2, "Morning Jazz" with the suffix a saved preset's name carries
        // (SetKeyMapping takes the preset's fields in hex).
        SpeakerSetup.ask(speaker, "SetKeyMapping:2:" + ByteUtils.encode("{\"name\":\"Morning Jazz_#~2026-12-16 18:29:36\",\"source\":\"TuneIn\"}".getBytes("UTF-8")));
        device = DeviceManager2.getInstance().getDevice(speaker.uuid);
        // The main screen's current speaker.
        WAApplication.instance.currentDevice = device;
    }

    @After
    public void stopSpeaker() throws Exception {
        // The overview's alarm subscriptions are on the app-wide event bus: end them with the test.
        if (overview != null) {
            overview.pause().stop().destroy();
        }
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    /** Tools → Alarm clock: the speaker row sums up its alarms; tapping it lists them. */
    private AlarmSettingMainActivity openAlarms() throws Exception {
        Intent tools = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "creative_alarms");
        overview = Robolectric.buildActivity(ContainerActivity.class, tools).setup();
        ListView speakers = overview.get().findViewById(R.id.vlist);
        waitFor(() -> speakers.getAdapter().getCount() == 1
                && "07:30AM, 09:15PM".equals(text(speakers, 0, R.id.tv_off)));
        assertEquals("07:30AM, 09:15PM", text(speakers, 0, R.id.tv_off));
        speakers.performItemClick(speakers.getAdapter().getView(0, null, speakers), 0, 0);
        Intent next = shadowOf(overview.get()).getNextStartedActivity();
        AlarmSettingMainActivity alarms = Robolectric.buildActivity(AlarmSettingMainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return alarms;
    }

    @Test
    public void listsTheSpeakersAlarms() throws Exception {
        AlarmSettingMainActivity alarms = openAlarms();
        ListView list = alarms.findViewById(R.id.listview_all_alarm);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("09:15", ((TextView) row.findViewById(R.id.valarm_time)).getText().toString());
        assertEquals("Everyday", ((TextView) row.findViewById(R.id.valarm_trigger)).getText().toString());
    }

    @Test
    public void addsAnAlarm() throws Exception {
        AlarmSettingMainActivity alarms = openAlarms();
        int framesBefore = mcu.received.size();
        alarms.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = top(alarms);
        ((PickerScrollView) edit.findViewById(R.id.pickerscrlllview)).setSelected("AM");
        ((PickerScrollView) edit.findViewById(R.id.pickerscrlllview1)).setSelected("6");
        ((PickerScrollView) edit.findViewById(R.id.pickerscrlllview2)).setSelected("45");
        // Repeat: a new alarm rings every day; Monday off, then back to the edit page.
        edit.findViewById(R.id.relative_rate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View repeat = top(alarms);
        ListView days = repeat.findViewById(R.id.frg_rate_listview);
        days.performItemClick(days.getAdapter().getView(1, null, days), 1, 1);
        repeat.findViewById(R.id.vback).performClick();
        waitFor(() -> "Tue Wed Thu Fri Sat Sun".equals(((TextView) edit.findViewById(R.id.choos_music_text1)).getText().toString()));
        // Music: the built-in "Sunrise".
        edit.findViewById(R.id.relative_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View music = top(alarms);
        ListView songs = music.findViewById(R.id.frg_ttmusic_listview);
        songs.performItemClick(songs.getAdapter().getView(2, null, songs), 2, 2);
        music.findViewById(R.id.vback).performClick();
        waitFor(() -> "Sunrise".equals(((TextView) edit.findViewById(R.id.choos_music_text)).getText().toString()));
        // Music again: the speaker's preset 2 instead, from the preset page (the music page's last row)
        edit.findViewById(R.id.relative_music).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View music2 = top(alarms);
        ListView choices = music2.findViewById(R.id.frg_ttmusic_listview);
        int presetRow = choices.getAdapter().getCount() - 1;
        choices.performItemClick(choices.getAdapter().getView(presetRow, null, choices), presetRow, presetRow);
        shadowOf(Looper.getMainLooper()).idle();
        View presetPage = top(alarms);
        ListView presets = presetPage.findViewById(R.id.vlist1);
        waitFor(() -> presets.getAdapter().getCount() == 6);
        assertEquals("Morning Jazz", text(presets, 1, R.id.item_rate_text));
        presets.performItemClick(presets.getAdapter().getView(1, null, presets), 1, 1);
        presetPage.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        music2.findViewById(R.id.vback).performClick();
        waitFor(() -> "Morning Jazz".equals(((TextView) edit.findViewById(R.id.choos_music_text)).getText().toString()));
        edit.findViewById(R.id.vmore).performClick();
        // Done saves at once. Read it before the overview saves the stand-in's answer to the alarm
        // frame, whose text the app leaves blank, so that answer holds only the two old alarms.
        List<AlarmItem> stored = AlarmStore.loadAlarms(device);
        waitFor(() -> mcu.received.size() > framesBefore);

        assertEquals(3, stored.size());
        AlarmItem added = stored.get(2);
        assertEquals(3, added.getSlot());
        assertEquals(6, added.getHour());
        assertEquals(45, added.getMinute());
        assertEquals("Tue Wed Thu Fri Sat Sun", added.getRepeatText());
        assertEquals(3, added.getVolume()); // a preset as the music
        assertEquals(1, added.getPresetIndex());
        assertEquals("Morning Jazz_#~2026-12-16 18:29:36", added.getRemark());
        ListView list = alarms.findViewById(R.id.listview_all_alarm);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void switchesOffAndDeletesAlarms() throws Exception {
        AlarmSettingMainActivity alarms = openAlarms();
        ListView list = alarms.findViewById(R.id.listview_all_alarm);
        list.getAdapter().getView(0, null, list).findViewById(R.id.valarm_enable).performClick();
        assertEquals(4, AlarmStore.loadAlarms(device).get(0).getMode());

        int framesBefore = mcu.received.size();
        list.getAdapter().getView(1, null, list).findViewById(R.id.valarm_delete).performClick();
        // Read at once, as in addsAnAlarm: the stand-in answers the delete frame with both old alarms.
        assertEquals(1, AlarmStore.loadAlarms(device).size());
        waitFor(() -> mcu.received.size() > framesBefore);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(mcu.received.size() > framesBefore);
    }
}
