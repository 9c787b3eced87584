/*
 * Drives the sleep-timer page of ContainerActivity against a StandInSpeaker that is built on an
 * McuPassThrough, and checks what reaches that McuPassThrough. startSpeaker creates both before
 * each test, and stopSpeaker stops the speaker first and then the mcu. The test opens the page by
 * FRAGMENT_TAG, picks the one listed speaker, presses start and then stop, and follows progress
 * through the size of mcu.received.
 */
package com.galsaza.view.pagesmsccontent.creative.lighting;

import static com.galsaza.testing.StandInSearch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.testing.StandInSearch;
import com.galsaza.view.pagesmsccontent.ContainerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.speaker.McuPassThrough;
import standin.speaker.StandInSpeaker;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerJobTest {

    private StandInSpeaker speaker;
    /**
     * The test reads only its received list, waiting on the list's size and checking its contents.
     */
    private McuPassThrough mcu;

    @Before
    public void startSpeaker() throws Exception {
        mcu = new McuPassThrough();
        speaker = StandInSearch.creative(mcu);
    }

    @After
    public void stopSpeaker() throws Exception {
        StandInSearch.stop(speaker);
        mcu.stop();
    }

    @Test
    public void startsAndStopsTheSleepTimer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "creative_sleep_time");
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        ContainerActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.vlist);
        // Exactly one row is expected, for the single speaker started in startSpeaker; row 0 is
        // then clicked to open that speaker's timer page.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt_sleep_timer_start).performClick();
        // The frames arrive after the click returns, so the test waits until at least three have
        // been received before it checks the toast.
        waitFor(() -> mcu.received.size() >= 3);
        // the toast is posted to the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Triggering sleep timer", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bt_sleep_timer_stop).performClick();
        // Stop must raise the count to at least four, one more than the start check required.
        waitFor(() -> mcu.received.size() >= 4);
        assertTrue(mcu.received.contains(""));
    }
}
