package com.galsaza.view.pagesmsccontent.creative.lighting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.service.DeviceManager2;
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
    private McuPassThrough mcu;

    @Before
    public void startSpeaker() throws Exception {
        mcu = new McuPassThrough();
        speaker = new StandInSpeaker("Bedroom");
        speaker.setProject("Creative_Nova");
        speaker.setMcuPort(mcu.start());
        System.setProperty("speaker.search.hosts", speaker.start());
        DeviceManager2.devicesByUuid.clear();
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        waitFor(() -> DeviceManager2.getInstance().getDevice(speaker.uuid) != null);
    }

    @After
    public void stopSpeaker() throws Exception {
        DeviceManager2.getInstance().stopSearch();
        System.clearProperty("speaker.search.hosts");
        speaker.stop();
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
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.bt_sleep_timer_start).performClick();
        waitFor(() -> mcu.received.size() >= 3);
        // the toast is posted to the main looper
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Triggering sleep timer", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.bt_sleep_timer_stop).performClick();
        waitFor(() -> mcu.received.size() >= 4);
        assertTrue(mcu.received.contains(""));
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
