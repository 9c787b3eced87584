/*
 * Starts the launcher activity under Robolectric with native graphics, against two speakers
 * started once for the whole class, and checks three things: the speaker list, the menu and the
 * mini player; a background event reaching the player's shadow image; and a disabled pager
 * ignoring a swipe. Class setup joins the speakers' host strings with commas into the
 * speaker.search.hosts system property before any activity is built. Class teardown stops the
 * speakers, clears the property and calls SpeakerSetup.forget. Answers come back on network
 * threads, so each check polls through idleUntil, which drains the main looper between sleeps.
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.utils.ObservableManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * Start: the launcher activity as Android starts it, against two stand-in speakers on this
 * machine; the main screen shows the menu, the speakers found and the mini player. A picture of
 * the screen goes to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /**
     * Static so the class-level setup and teardown share it: startSpeakers fills it and
     * stopSpeakers stops and empties it.
     */
    static final List<StandInSpeaker> speakers = new ArrayList<StandInSpeaker>();

    @BeforeClass
    public static void startSpeakers() throws Exception {
        StringBuilder hosts = new StringBuilder();
        for (String name : new String[]{"Kitchen", "Living Room"}) {
            StandInSpeaker speaker = new StandInSpeaker(name);
            speakers.add(speaker);
            // start() gives each speaker's host string. The comma is added only once the builder
            // already holds text, so two speakers give "h1,h2" with no leading separator.
            hosts.append(hosts.length() > 0 ? "," : "").append(speaker.start());
        }
        // Set before any test builds the activity, so every test in the class sees both speakers
        // through this property.
        System.setProperty("speaker.search.hosts", hosts.toString());
    }

    @AfterClass
    public static void stopSpeakers() throws Exception {
        for (StandInSpeaker speaker : speakers) {
            speaker.stop();
        }
        speakers.clear();
        System.clearProperty("speaker.search.hosts");
        com.galsaza.testing.SpeakerSetup.forget();
    }

    /** Runs the main looper (and lets the network threads answer) until done holds or 15 s pass. */
    static boolean idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Wall-clock deadline, not looper time, because the answers come from real sockets on
        // other threads.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idle() runs whatever those threads have posted to the main looper, so the condition
            // sees their effect.
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so a condition met by the posted work returns at once.
            // After 15 s the method returns false without throwing, and the caller's assertTrue
            // fails.
            if (done.call()) {
                return true;
            }
            // The 100 ms sleep gives the network threads time before the next idle.
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Walks the tree depth first in child order and keeps the text of each TextView that isShown.
     * A hidden TextView adds nothing, and a TextView's children are never visited. PlayerJobsTest
     * uses it as well.
     */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof TextView && v.isShown()) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                out.addAll(texts(g.getChildAt(i)));
            }
        }
        return out;
    }

    static File screenshot(MusicContentPagersActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so it must already exist.
        File file = new File("target", name).getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen: " + file);
        return file;
    }

    @Test
    public void startShowsMenuSpeakersAndMiniPlayer() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // on return.
        final MusicContentPagersActivity activity =
                Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup().get();

        final ListView speakerList = activity.findViewById(R.id.vdslv);
        // Both names must show in the list before the menu and footer are checked; the speakers
        // answer asynchronously.
        assertTrue(idleUntil(() -> texts(speakerList).contains("Kitchen") && texts(speakerList).contains("Living Room")));
        LeftMenuFragment menu = null;
        // If more than one LeftMenuFragment is attached, the last one in the list is the one
        // checked.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LeftMenuFragment) {
                menu = (LeftMenuFragment) f;
            }
        }
        // Requires at least three menu entries without fixing their exact count.
        assertTrue(((ListView) menu.getView().findViewById(R.id.vlist)).getCount() >= 3);
        assertTrue(activity.findViewById(R.id.vfooter) != null);

        screenshot(activity, "main-screen.png");
    }

    @Test
    public void aBackgroundChangeShowsBehindThePlayer() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // mainView is reached through the class, so it refers to the fragment of the activity just
        // built.
        final ImageView shadow = BottomPlayFragment.mainView.findViewById(R.id.vshadow);
        final Bitmap background = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);

        // The event goes through the shared ObservableManager instance rather than through the
        // activity, so the test checks that the player observes it.
        ObservableManager.getInstance().notifyObservers(new ObservableManager.BackgroundChangeEvent(
                ObservableManager.BackgroundType.FULL_BACKGROUD, background));
        // Compared by reference: the drawable must wrap this very bitmap object.
        assertTrue(idleUntil(() -> shadow.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) shadow.getDrawable()).getBitmap() == background));
    }

    @Test
    public void noSwipeChangesThePageWhilePagingIsOff() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MusicContentPagersActivity activity =
                Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.vmain_pager);
        // Paging is switched off only after setup and an idle, so layout has already given the
        // pager its size.
        activity.setPagerEnabled(false);

        // A slow drag from the left edge across the device list, towards the content page.
        long down = SystemClock.uptimeMillis();
        // The vertical middle of the pager, kept for every event of the drag.
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, y, 0));
        int x = 10;
        // The drag steps 20 px every 20 ms until within 10 px of the right edge. On a 480 px
        // pager, x goes 30, 50, … 470, which is 23 moves.
        for (long t = down + 20; x < pager.getWidth() - 10; t += 20) {
            x += 20;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The release comes 2 s after the down, far slower than a fling, so only a drag could
        // change the page.
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down + 2000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // With paging off, the pager must still be on the device page after the whole drag.
        assertEquals(MusicContentPagersActivity.PAGE_DEVICES, pager.getCurrentItem());
        activity.setPagerEnabled(true);
    }
}
