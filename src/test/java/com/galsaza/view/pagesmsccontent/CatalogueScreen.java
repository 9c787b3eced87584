/*
 * Starts one StandInSpeaker named Den and a StandInCloud, publishes the speaker's host through the
 * speaker.search.hosts property, and brings up the main screen with that speaker made current.
 * Catalogue tests then open pages into R.id.vfrag with open, find the visible one with top, and
 * read or tap list rows through rows, click and rowButton, all built on the recursive text walk in
 * texts. idleUntil is the shared wait that runs the main looper between checks. Construct, then
 * call start, and call stop afterwards so the property and SpeakerSetup state are cleared.
 */
package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.app.WAApplication;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.DeviceManager2;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import standin.cloud.StandInCloud;
import standin.speaker.StandInSpeaker;

/**
 * The catalogue jobs' stage: one stand-in speaker (the current one), the cloud stand-in, and the
 * main screen, on which the catalogue pages are opened in R.id.vfrag as the app opens them.
 */
public class CatalogueScreen {

    public final StandInSpeaker speaker = new StandInSpeaker("Den");
    public final StandInCloud cloud;
    public MusicContentPagersActivity activity;

    /**
     * The cloud starts first; the host that speaker.start() returns becomes speaker.search.hosts,
     * which stop() clears.
     */
    public CatalogueScreen(StandInCloud cloud) throws Exception {
        this.cloud = cloud.start();
        System.setProperty("speaker.search.hosts", speaker.start());
    }

    public MusicContentPagersActivity start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(MusicContentPagersActivity.class, launcher).setup().get();
        // Each wait allows 10 s; the speaker is made current only after DeviceManager2 knows its
        // uuid, and start returns once currentDevice is set.
        assertTrue("speaker not found", idleUntil(() -> DeviceManager2.getInstance().getDevice(speaker.uuid) != null));
        CurrentDeviceStore.getInstance().setCurrent(speaker.uuid);
        assertTrue(idleUntil(() -> WAApplication.instance.currentDevice != null));
        return activity;
    }

    public void stop() throws Exception {
        speaker.stop();
        cloud.stop();
        System.clearProperty("speaker.search.hosts");
        com.galsaza.testing.SpeakerSetup.forget();
    }

    /** Opens a page the way the app does: added over the current one in R.id.vfrag. */
    public <T extends Fragment> T open(T page) {
        // The idle carries out the fragment transaction before the page is returned.
        FragmentUtils.addFragment(activity, com.galsaza.Creative.R.id.vfrag, page, true);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /** The page now on top in R.id.vfrag. */
    public Fragment top() {
        // Walks back from the last fragment, skipping nulls, other containers and hidden pages, so
        // a page opened over another wins; null when none is visible.
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (pages.get(i) != null && pages.get(i).getId() == com.galsaza.Creative.R.id.vfrag && !pages.get(i).isHidden()) {
                return pages.get(i);
            }
        }
        return null;
    }

    /**
     * Gives false after 10 s of wall-clock time instead of throwing, leaving the message to the
     * caller's assert. Each round idles the main looper before checking, so a condition already
     * true after pending work returns at once, with no 30 ms sleep.
     */
    public static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(30);
        }
        return false;
    }

    /** The texts of the list's rows (laid out first). */
    public static List<String> rows(ListView list) {
        // Measuring and laying out at exactly 1080 by 4000 pixels makes the ListView create its
        // row views; only rows that fit in those 4000 pixels become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts(list.getChildAt(i), out);
        }
        return out;
    }

    /** Clicks the row showing the text, as a tap on it does. */
    public static void click(ListView list, String text) {
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<String>();
            texts(list.getChildAt(i), t);
            if (t.contains(text)) {
                // Child i is adapter position getFirstVisiblePosition() + i, so for a list
                // scrolled to 5 the third child is position 7. When performItemClick returns false
                // because no item click listener handled it, the row's own click runs instead.
                int position = list.getFirstVisiblePosition() + i;
                if (!list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position))) {
                    list.getChildAt(i).performClick();
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    /** The button (id) of the row showing the text. */
    public static View rowButton(ListView list, String text, int id) {
        // Null when the matching row has no view with that id; a missing row throws instead.
        rows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> t = new ArrayList<String>();
            texts(list.getChildAt(i), t);
            if (t.contains(text)) {
                return list.getChildAt(i).findViewById(id);
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    /**
     * Depth-first, so texts come in layout order, and TextView subclasses such as Button and
     * EditText add theirs too.
     */
    static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** What the speaker plays now: its queue's name and the track's title. */
    public String playing() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + speaker.getHost() + "/httpapi.asp?command=getPlayerStatus").openConnection();
        InputStream in = c.getInputStream();
        // The \A delimiter matches only at the start of input, so the whole body is read as one
        // token.
        JSONObject status = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        String hex = status.getString("Title");
        // Title is hex: each pair of digits becomes one byte, decoded as UTF-8, so "4869" gives
        // "Hi"; with an odd length the last digit is dropped. A missing QueueName leaves an empty
        // string before the '|'.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return status.optString("QueueName") + "|" + new String(b, "UTF-8");
    }
}
