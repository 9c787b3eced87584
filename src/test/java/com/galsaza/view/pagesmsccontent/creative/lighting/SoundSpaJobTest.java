/*
 * Tests the sound spa page opened by the creative_soundspa tag. Before each test
 * LightingStore.items is emptied and a StandInSpeaker is started on an McuPassThrough that holds
 * one sound spa entry; the speaker's DeviceInfo then becomes WAApplication's current device. The
 * first test reads that entry, adds a second one with another song through the edit and song
 * pages, starts it, and checks what LightingStore holds. The second test moves the timer of the
 * existing entry and cancels. Pages are stacked, so each step reads the newest page through
 * top(activity) and idles the main looper after a click.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import static com.galsaza.testing.StandInSearch.text;
import static com.galsaza.testing.StandInSearch.top;
import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.creative.lighting.LightingCommand;
import com.galsaza.model.creative.lighting.LightingStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.testing.StandInSearch;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

/**
 * Sound spa, opened the way Tools opens it: the speaker's entries, a new one with another sound,
 * starting one.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSpaJobTest {

    private StandInSpeaker speaker;
    private McuPassThrough mcu;
    private DeviceInfo device;

    @Before
    public void startSpeaker() throws Exception {
        // A fresh start of the app: no speaker's sound spa loaded yet.
        LightingStore.items = new java.util.ArrayList<>();
        mcu = new McuPassThrough();
        // The entry string is passed to the McuPassThrough as it stands; the tests rely only on it
        // showing up as one row titled Waves.
        mcu.soundSpas.add("0103300101");
        speaker = StandInSearch.creative(mcu);
        // The same DeviceInfo is later passed to LightingStore.loadItems, so the stored entries
        // are read back for this speaker.
        device = DeviceManager2.getInstance().getDevice(speaker.uuid);
        WAApplication.instance.currentDevice = device;
    }

    @After
    public void stopSpeaker() throws Exception {
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    @Test
    public void addsAndStartsSoundSpas() throws Exception {
        Intent tools = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "creative_soundspa");
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, tools).setup().get();
        // The first page lists speakers; clicking row 0 opens that speaker's sound spa entries on
        // top of it.
        ListView speakers = top(activity).findViewById(R.id.vlist);
        speakers.performItemClick(speakers.getAdapter().getView(0, null, speakers), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The speaker's entry: song 2 of the list, 30 minutes.
        View spa = top(activity);
        ListView entries = spa.findViewById(R.id.vlist);
        // The entries load after the page opens, so the test waits until the adapter holds exactly
        // one row.
        waitFor(() -> entries.getAdapter().getCount() == 1);
        assertEquals("Waves", text(entries, 0, R.id.tv_soundspa_title_soundspa_item));

        // Add: pick "White Noise", keep the timer, Done.
        spa.findViewById(R.id.vmore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = top(activity);
        edit.findViewById(R.id.rl_soundspa_edit_sound).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView songs = top(activity).findViewById(R.id.vlist);
        // Row 3 of the song list is the one the next assertion finds on the edit page as White
        // Noise; its index reappears as the stored index below.
        songs.performItemClick(songs.getAdapter().getView(3, null, songs), 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("White Noise", ((TextView) edit.findViewById(R.id.tv_soundspa_edit_song_name)).getText().toString());
        // The frame count is taken before Done so that the wait below can show that Done sent at
        // least one frame.
        int framesBefore = mcu.received.size();
        edit.findViewById(R.id.vmore).performClick();
        waitFor(() -> mcu.received.size() > framesBefore);
        // The entries ListView captured earlier is reused here; after Done it must hold the
        // original row plus the new one at index 1.
        assertEquals(2, entries.getAdapter().getCount());
        assertEquals("White Noise", text(entries, 1, R.id.tv_soundspa_title_soundspa_item));

        // Start the new one.
        entries.getAdapter().getView(1, null, entries).findViewById(R.id.bt_soundspa_start_soundspa_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Starting sound spa", ShadowToast.getTextOfLatestToast());
        // Two commands must be stored for the device, and the second must carry effect 4 and index
        // 3, the same index as song row 3 that was picked above.
        List<LightingCommand> stored = LightingStore.loadItems(device);
        assertEquals(2, stored.size());
        assertEquals(4, stored.get(1).getEffect());
        assertEquals(3, stored.get(1).getIndex());
    }

    @Test
    public void cancelledEditKeepsTheStoredTimer() throws Exception {
        Intent tools = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "creative_soundspa");
        ContainerActivity activity = Robolectric.buildActivity(ContainerActivity.class, tools).setup().get();
        ListView speakers = top(activity).findViewById(R.id.vlist);
        speakers.performItemClick(speakers.getAdapter().getView(0, null, speakers), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = top(activity).findViewById(R.id.vlist);
        waitFor(() -> entries.getAdapter().getCount() == 1);

        // Edit the speaker's entry (30 minutes), move the timer to the far end, Cancel.
        entries.performItemClick(entries.getAdapter().getView(0, null, entries), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        View edit = top(activity);
        // This is the timer control on the edit page.
        View timer = edit.findViewById(R.id.alarm_rangebar);
        long t = SystemClock.uptimeMillis();
        // One ACTION_DOWN event at x equal to the view's width and y equal to 1 touches the right
        // edge; no UP event follows.
        timer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, timer.getWidth(), 1, 0));
        // The stored entry already shows mode 90 while editing, so Cancel (vback) has to restore
        // the earlier 30, which the last assertion checks.
        assertEquals(90, LightingStore.getItems().get(0).getMode());
        edit.findViewById(R.id.vback).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30, LightingStore.getItems().get(0).getMode());
    }
}
