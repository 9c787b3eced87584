/*
 * Checks that a PullToRefreshLayout page themed by FragmentUtils.applyRefreshTheme fires its
 * refresh on a downward drag and its load-more on an upward drag, each only once until it is
 * completed. The drag helper feeds synthetic touch streams to the layout and then drains the main
 * looper, so every assertion after it sees the layout already settled. The test counts listener
 * calls and checks where the header and the list sit after each phase.
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ThemeColors;

/** Pages built on PullToRefreshLayout (R.id.refresh_view), themed by FragmentUtils. */
@RunWith(RobolectricTestRunner.class)
public class RefreshLayoutPullTest {

    /**
     * Sends one DOWN, ten MOVE events 16 ms apart and an UP at 200 ms, all at x = 100. For a drag
     * from 100 to 500 the moves step 40 px: 140, 180 … 500. Idling the main looper afterwards runs
     * whatever the layout posted in reply.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pullDownRefreshesAndPullUpLoadsMoreUntilEachIsCompleted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        PullToRefreshLayout refresh = new PullToRefreshLayout(activity);
        refresh.setId(R.id.refresh_view);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"Jazz", "Rock"}));
        refresh.addView(list);
        page.addView(refresh, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(page);
        FragmentUtils.applyRefreshTheme(page);
        // Index 0 counts onRefresh and index 1 counts onLoadMore; an array lets the anonymous
        // listener change them.
        final int[] calls = new int[2];
        refresh.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout layout) {
                calls[0]++;
            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout) {
                calls[1]++;
            }
        });
        // Runs the pending layout pass so the drags land on views that already have sizes.
        shadowOf(Looper.getMainLooper()).idle();

        drag(refresh, 100, 500);
        assertEquals(1, calls[0]);
        // The layout's first child is taken as the header. After the pull it must show in the
        // theme's pressed text colour, with the list laid out directly below it.
        TextView header = (TextView) refresh.getChildAt(0);
        assertEquals(ThemeColors.pressedText, header.getCurrentTextColor());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(header.getBottom(), list.getTop());
        drag(refresh, 100, 500);
        assertEquals("no second refresh while one runs", 1, calls[0]);

        // Completing the refresh closes the header, so after idling the list is back at the top of
        // the layout.
        refresh.refreshCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getTop());

        // An upward drag of 350 px pulls from the bottom instead.
        drag(refresh, 400, 50);
        assertEquals(1, calls[1]);
        refresh.loadmoreCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getTop());
        // With the load-more footer closed, the list fills the layout's full height again.
        assertEquals(((ViewGroup) refresh).getHeight(), list.getBottom());
    }
}
