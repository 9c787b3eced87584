/*
 * Drives AlarmMusicSelectActivity with MusicSourceType "Ximalaya" against a StandInCloud serving a
 * XimalayaHandler at "/ximalaya" and a StandInSpeaker found through the DeviceManager2 search. The
 * chosen track comes back through UpdateNotifier: the alarm observer keeps each KeyValueItem
 * carried by an UpdateEvent in chosen. Helpers read the page on top in R.id.vfrag, unwrap a header
 * adapter, collect row titles from their vtitle views, and tap rows by title. idleUntil pumps the
 * main looper for up to 10 s. Two tests lock the handler's monitor around a tab switch, so the
 * awaited answer is handled only after the tab changed.
 */
package com.galsaza.view.pagesmsccontent.genre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.entry.KeyValueItem;
import com.galsaza.model.event.UpdateEvent;
import com.galsaza.model.event.UpdateNotifier;
import com.galsaza.service.DeviceManager2;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.ximalaya.XmlySearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import standin.cloud.StandInCloud;
import standin.cloud.XimalayaHandler;
import standin.speaker.StandInSpeaker;

/**
 * The Ximalaya jobs as the alarm's music choice reaches them (AlarmMusicSelectActivity with
 * MusicSourceType "Ximalaya"), against the cloud stand-in's catalogue and a stand-in speaker:
 * browsing down to a track, and searching for one; the chosen track goes back to the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class XimalayaJobsTest {

    private StandInCloud cloud;
    private XimalayaHandler ximalaya;
    private StandInSpeaker speaker;
    /**
     * Filled only by the alarm observer; tests read element 0 once it is non-empty.
     */
    private final List<KeyValueItem> chosen = new ArrayList<KeyValueItem>();
    /**
     * Events of other kinds, or without a KeyValueItem payload, are ignored, so only a chosen
     * track is recorded.
     */
    private final Observer alarm = new Observer() {
        @Override
        public void update(Observable o, Object data) {
            if (data instanceof UpdateEvent && ((UpdateEvent) data).getData() instanceof KeyValueItem) {
                chosen.add((KeyValueItem) ((UpdateEvent) data).getData());
            }
        }
    };

    @Before
    public void start() throws Exception {
        ximalaya = new XimalayaHandler();
        cloud = new StandInCloud().with("/ximalaya", ximalaya).start();
        // The app reads this property for its API base, so its requests go to the cloud's
        // "/ximalaya" path.
        System.setProperty("ximalaya.api.base", cloud.url("/ximalaya"));
        speaker = new StandInSpeaker("Bedroom");
        System.setProperty("speaker.search.hosts", speaker.start());
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        // currentDevice is set only after the search has found the speaker by its uuid; the
        // observer is added last and removed first in stop.
        assertTrue(idleUntil(() -> DeviceManager2.getInstance().getDevice(speaker.uuid) != null));
        WAApplication.instance.currentDevice = DeviceManager2.getInstance().getDevice(speaker.uuid);
        UpdateNotifier.getInstance().addObserver(alarm);
    }

    @After
    public void stop() {
        // Removing the observer keeps UpdateNotifier from feeding this test's list during later
        // tests.
        UpdateNotifier.getInstance().deleteObserver(alarm);
        DeviceManager2.getInstance().stopSearch();
        System.clearProperty("speaker.search.hosts");
        System.clearProperty("ximalaya.api.base");
        speaker.stop();
        cloud.stop();
    }

    /**
     * Returns false on timeout instead of throwing, so callers wrap it in assertTrue; exceptions
     * thrown by the condition propagate.
     */
    static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // idle runs only the tasks already due, so answers posted by network threads are
            // picked up between the 20 ms sleeps.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static AlarmMusicSelectActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlarmMusicSelectActivity.class)
                .putExtra("MusicSourceType", "Ximalaya");
        // setup takes the activity through create, start and resume; the controller is not kept,
        // so the activity is not torn down after the test.
        return Robolectric.buildActivity(AlarmMusicSelectActivity.class, intent).setup().get();
    }

    static Fragment top(AlarmMusicSelectActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
    }

    static ListView list(Fragment page) {
        // Assumes the page's view exists; tap and the tests wait for getView() to be non-null
        // before using this.
        return (ListView) page.getView().findViewById(R.id.content_view);
    }

    static ListAdapter rowsOf(ListView list) {
        ListAdapter a = list.getAdapter();
        // With a header or footer view, the ListView wraps the page's adapter, and unwrapping
        // gives positions that count data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The titles of the rows a page's list shows. */
    static List<String> titles(Fragment page) {
        List<String> out = new ArrayList<String>();
        ListView list = list(page);
        ListAdapter rows = rowsOf(list);
        // A list with no adapter yet gives an empty list of titles instead of failing.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            // Each row view is built afresh with a null convertView, only to read its title.
            out.add(((TextView) rows.getView(i, null, list).findViewById(R.id.vtitle)).getText().toString());
        }
        return out;
    }

    /** Taps the row with the title on the page that is now on top, once it shows. */
    static void tap(final AlarmMusicSelectActivity activity, final String title) throws Exception {
        // Waits both for the page's view and for the title, since pages load their rows after they
        // appear; a failure message names the missing title.
        assertTrue(title + " not shown", idleUntil(() -> top(activity).getView() != null && titles(top(activity)).contains(title)));
        Fragment page = top(activity);
        ListView list = list(page);
        int i = titles(page).indexOf(title);
        View row = rowsOf(list).getView(i, null, list);
        // A row with its own click handler returns true from performClick; otherwise the list's
        // item click is used, with the title's index as position and id.
        if (!row.performClick()) {
            list.performItemClick(row, i, i);
        }
        // Runs the work the tap posted, such as a page switch, before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsingCategoryTagAndAlbumHandsTheChosenTrackToTheAlarm() throws Exception {
        final AlarmMusicSelectActivity activity = open();
        tap(activity, "Audiobooks");
        // GenreListFragment lists "All" first, then the category's genres in the order the handler
        // gives.
        assertTrue(idleUntil(() -> top(activity) instanceof GenreListFragment
                && titles(top(activity)).equals(java.util.Arrays.asList("All", "Fiction", "History"))));
        tap(activity, "Fiction");
        assertTrue(idleUntil(() -> titles(top(activity)).equals(java.util.Arrays.asList("River Town", "Night Train"))));
        // The classic tab orders the same albums by plays.
        ((android.widget.RadioButton) top(activity).getView().findViewById(R.id.radio_songlist)).setChecked(true);
        // Checked without waiting: switching to the classic tab reorders the albums already
        // loaded, so the order is Night Train, then River Town.
        assertEquals(java.util.Arrays.asList("Night Train", "River Town"), titles(top(activity)));
        tap(activity, "River Town");
        tap(activity, "River Town 2: The Mill");
        assertTrue(idleUntil(() -> !chosen.isEmpty()));
        // When browsing, the label joins track and album as "track - album", giving "River Town 2:
        // The Mill - River Town".
        assertEquals("River Town 2: The Mill - River Town", chosen.get(0).getLabel());
        // Handing the track to the alarm also finishes the music-choice screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchingForTracksHandsTheChosenOneToTheAlarm() throws Exception {
        final AlarmMusicSelectActivity activity = open();
        assertTrue(idleUntil(() -> titles(top(activity)).contains("Comedy")));
        // vmore opens XmlySearchFragment, whose search box shows a keyword popup.
        top(activity).getView().findViewById(R.id.vmore).performClick();
        assertTrue(idleUntil(() -> top(activity) instanceof XmlySearchFragment && top(activity).getView() != null));
        top(activity).getView().findViewById(R.id.vsearch_box).performClick();
        // keywordPopup is private, so reflection reaches the PopupWindow; in its content, child 0
        // is a row holding the EditText at index 0 and the search Button at index 1.
        java.lang.reflect.Field field = XmlySearchFragment.class.getDeclaredField("keywordPopup");
        field.setAccessible(true);
        ViewGroup box = (ViewGroup) ((ViewGroup) ((android.widget.PopupWindow) field.get(top(activity))).getContentView()).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText("night train");
        ((Button) box.getChildAt(1)).performClick();
        assertTrue(idleUntil(() -> titles(top(activity)).equals(java.util.Arrays.asList("Night Train"))));
        ((android.widget.RadioButton) top(activity).getView().findViewById(R.id.radio_three)).setChecked(true);
        // radio_three is the tracks tab of the search results, where the track is tapped; a label
        // chosen from search carries no album suffix.
        tap(activity, "Night Train: The Conductor");
        assertTrue(idleUntil(() -> !chosen.isEmpty()));
        assertEquals("Night Train: The Conductor", chosen.get(0).getLabel());
    }

    @Test
    public void anAnchorsAlbumsOpenFromTheAnchorsTabAndBackReturnsToTheCategory() throws Exception {
        final AlarmMusicSelectActivity activity = open();
        tap(activity, "Audiobooks");
        assertTrue(idleUntil(() -> top(activity) instanceof GenreListFragment && titles(top(activity)).contains("Fiction")));
        ((android.widget.RadioButton) top(activity).getView().findViewById(R.id.radio_album)).setChecked(true);
        // The anchors tab lists "Old Wang", whose albums include "Three Kingdoms Nights".
        tap(activity, "Old Wang");
        tap(activity, "Three Kingdoms Nights");
        assertTrue(idleUntil(() -> titles(top(activity)).contains("Three Kingdoms 1: Peach Garden")));
        top(activity).getView().findViewById(R.id.vback).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two vback taps are needed, from the album's tracks and from the anchor's albums, with
        // the looper idled between them so the first pop completes.
        top(activity).getView().findViewById(R.id.vback).performClick();
        assertTrue(idleUntil(() -> top(activity) instanceof GenreListFragment));
    }

    @Test
    public void theAnchorsTabChosenWhileTheGenresLoadListsTheAnchors() throws Exception {
        final AlarmMusicSelectActivity activity = open();
        assertTrue(idleUntil(() -> titles(top(activity)).contains("Audiobooks")));
        synchronized (ximalaya) { // the stand-in answers the category's genres only after the tab is chosen
            // While this thread holds the monitor, the handler cannot answer the genre request, so
            // the tab switch is handled first.
            tap(activity, "Audiobooks");
            assertTrue(idleUntil(() -> top(activity) instanceof GenreListFragment && top(activity).getView() != null));
            ((android.widget.RadioButton) top(activity).getView().findViewById(R.id.radio_album)).setChecked(true);
        }
        // Once released, the late genre answer must not replace the anchors; the failure message
        // shows the titles then on screen.
        assertTrue(titles(top(activity)).toString(), idleUntil(() -> titles(top(activity)).contains("Old Wang")));
        // A further idle lets any remaining posted answer run before checking that "Fiction" never
        // appeared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(titles(top(activity)).toString(), titles(top(activity)).contains("Old Wang") && !titles(top(activity)).contains("Fiction"));
    }

    @Test
    public void theTracksTabChosenWhileAlbumsAreSearchedListsTheTracks() throws Exception {
        final AlarmMusicSelectActivity activity = open();
        assertTrue(idleUntil(() -> titles(top(activity)).contains("Comedy")));
        top(activity).getView().findViewById(R.id.vmore).performClick();
        assertTrue(idleUntil(() -> top(activity) instanceof XmlySearchFragment && top(activity).getView() != null));
        top(activity).getView().findViewById(R.id.vsearch_box).performClick();
        java.lang.reflect.Field field = XmlySearchFragment.class.getDeclaredField("keywordPopup");
        field.setAccessible(true);
        ViewGroup box = (ViewGroup) ((ViewGroup) ((android.widget.PopupWindow) field.get(top(activity))).getContentView()).getChildAt(0);
        ((EditText) box.getChildAt(0)).setText("night train");
        synchronized (ximalaya) { // the stand-in answers the album search only after the tab is chosen
            ((Button) box.getChildAt(1)).performClick();
            ((android.widget.RadioButton) top(activity).getView().findViewById(R.id.radio_three)).setChecked(true);
        }
        // The late album answer must leave the tracks tab showing tracks, so the track title is
        // the one awaited.
        assertTrue(titles(top(activity)).toString(), idleUntil(() -> titles(top(activity)).contains("Night Train: The Conductor")));
    }
}
