/*
 * Puts two alarm rows from AlarmListAdapter into a ListView inside a bare Activity and drags them
 * open with synthetic touch events. swipeLeft sends a leftward drag, then steps the looper clock
 * in 16 ms frames and calls computeScroll on both rows' swipe layouts, so their settle animations
 * advance. The test checks that opening the second row closes the first, and that closeAllItems
 * closes the row still open.
 */
package com.galsaza.view.alarm.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.alarm.AlarmItem;
import com.views.view.swipelayout.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Swiping the alarm rows open to reach their delete buttons. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRowsSwipeTest {

    private static void swipeLeft(View list, View row) {
        // The drag starts at the vertical middle of the row, 20 px in from the list's right edge.
        float y = row.getTop() + row.getHeight() / 2f;
        float x = list.getWidth() - 20;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twelve moves, 40 px and 16 ms apart, end 480 px left of the start; the up event at 250
        // ms lands on that same point.
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x - 480, y, 0));
        // 60 frames of 16 ms advance the clock by 960 ms. computeScroll is called by hand on both
        // rows each frame, so the row opening and the row closing both advance.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            ((ListView) list).getChildAt(0).findViewById(R.id.swipe).computeScroll();
            ((ListView) list).getChildAt(1).findViewById(R.id.swipe).computeScroll();
        }
    }

    private static SwipeLayout swipeOf(ListView list, int row) {
        return (SwipeLayout) list.getChildAt(row).findViewById(R.id.swipe);
    }

    @Test
    public void onlyOneAlarmRowStaysOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(activity);
        AlarmListAdapter adapter = new AlarmListAdapter(activity);
        List<AlarmItem> alarms = new ArrayList<AlarmItem>();
        // Two alarms built from mode 1 give the list two rows to swipe.
        alarms.add(AlarmItem.fromMode((byte) 1));
        alarms.add(AlarmItem.fromMode((byte) 1));
        adapter.setAlarms(alarms);
        list.setAdapter(adapter);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        swipeLeft(list, list.getChildAt(0));
        assertEquals(SwipeLayout.Status.Open, swipeOf(list, 0).getOpenStatus());
        assertTrue(adapter.hasOpenItems());

        swipeLeft(list, list.getChildAt(1));
        assertEquals(SwipeLayout.Status.Open, swipeOf(list, 1).getOpenStatus());
        assertEquals(SwipeLayout.Status.Close, swipeOf(list, 0).getOpenStatus());

        adapter.closeAllItems();
        // Only row 1 is stepped here, since row 0 was already closed by the second swipe.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            swipeOf(list, 1).computeScroll();
        }
        assertEquals(SwipeLayout.Status.Close, swipeOf(list, 1).getOpenStatus());
        assertFalse(adapter.hasOpenItems());
    }
}
