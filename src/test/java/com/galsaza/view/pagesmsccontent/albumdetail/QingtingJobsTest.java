/*
 * Drives QingtingMainFragment and the pages it leads to in a Robolectric activity against a
 * StandInCloud serving QingtingHandler under /qingting. What ends up playing is checked through
 * screen.playing(), which reads as album or station, a bar, then the track. Each test opens a
 * page, polls with idleUntil until the expected rows arrive, taps rows or buttons, and then reads
 * the list of whichever page screen.top() reports next. The search tests share searchFor, which
 * reaches the search box inside a private popup by reflection. The alarm test instead listens on
 * UpdateNotifier for the chosen station.
 */
package com.galsaza.view.pagesmsccontent.albumdetail;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.CatalogueScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.QingtingHandler;
import standin.cloud.StandInCloud;

/**
 * Qingting FM from its main page against the cloud stand-in: a category's station played live on
 * the speaker, and a favourite channel's album played as a queue.
 */
@RunWith(RobolectricTestRunner.class)
public class QingtingJobsTest {

    private CatalogueScreen screen;

    /**
     * Before the screen starts, the API base property is pointed at the cloud and the music group
     * on the AppConfig singleton is reset. That instance lives for the whole process, so a value
     * left by another test could otherwise carry over.
     */
    @Before
    public void start() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/qingting", new QingtingHandler()));
        System.setProperty("qingting.api.base", screen.cloud.url("/qingting"));
        com.galsaza.api.qingting.AppConfig.getInstance().setMusicGroup(null);
        screen.start();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
        System.clearProperty("qingting.api.base");
    }

    @Test
    public void aCategorysStationIsPlayedLive() throws Exception {
        QingtingMainFragment main = screen.open(new QingtingMainFragment());
        final ListView categories = main.getView().findViewById(R.id.content_view);
        // Categories load from the cloud asynchronously, so the test polls until both expected
        // rows are present.
        assertTrue(rows(categories).toString(), idleUntil(() -> rows(categories).contains("Net Station") && rows(categories).contains("Music")));
        click(categories, "Net Station");

        // The tap pushes a new page, so its station list is looked up through screen.top() rather
        // than through the main fragment.
        final ListView stations = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(stations).contains("Night Jazz") && rows(stations).contains("Valley Talk")));
        click(stations, "Night Jazz");
        // For a live station, the expected string has the station name on both sides of the bar.
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Night Jazz|Night Jazz")));
    }

    @Test
    public void aFavouriteChannelsAlbumIsPlayedAsAQueue() throws Exception {
        QingtingMainFragment main = screen.open(new QingtingMainFragment());
        final ListView list = main.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(list).contains("Net Station")));
        // The second tab swaps the same list from categories to favourite channels. The wait
        // therefore requires the new row and also the absence of the old one, so a list still
        // holding categories cannot pass.
        main.getView().findViewById(R.id.radio_two).performClick();
        assertTrue(rows(list).toString(), idleUntil(() -> rows(list).contains("Evening Stories") && !rows(list).contains("Net Station")));
        click(list, "Evening Stories");

        final ListView albums = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(albums).contains("Tales of the Sea") && rows(albums).contains("Mountain Legends")));
        click(albums, "Tales of the Sea");

        final ListView programmes = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(programmes).contains("Salt and Silver")));
        // vplay starts the album as a queue rather than playing a tapped row, and the speaker then
        // reports The Lighthouse Keeper as the current track.
        screen.top().getView().findViewById(R.id.vplay).performClick();
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Tales of the Sea|The Lighthouse Keeper")));
    }

    @Test
    public void inAlarmModeTheStationIsHandedToTheAlarmInsteadOfPlayed() throws Exception {
        // One-element holder, so the observer lambda can store the event data it receives.
        final Object[] chosen = new Object[1];
        com.galsaza.model.event.UpdateNotifier.getInstance().addObserver((o, event) -> chosen[0] = ((com.galsaza.model.event.UpdateEvent) event).getData());
        // The MusicSourceType extra chooses the source that the alarm's music picker shows; the
        // picker is an activity separate from the screen's.
        android.content.Intent intent = new android.content.Intent(screen.activity, com.galsaza.view.alarm.AlarmMusicSelectActivity.class)
                .putExtra("MusicSourceType", "Qingtingfm");
        com.galsaza.view.alarm.AlarmMusicSelectActivity alarm = org.robolectric.Robolectric
                .buildActivity(com.galsaza.view.alarm.AlarmMusicSelectActivity.class, intent).setup().get();
        final ListView categories = (ListView) alarm.getSupportFragmentManager().findFragmentById(R.id.vfrag).getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(categories).contains("Ranking List")));
        click(categories, "Ranking List");
        // The station page is taken as the last fragment held by the alarm activity's manager,
        // which is the one the category tap added.
        final ListView stations = (ListView) alarm.getSupportFragmentManager().getFragments().get(alarm.getSupportFragmentManager().getFragments().size() - 1)
                .getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(stations).contains("Harbour News")));
        click(stations, "Harbour News");
        // In alarm mode the picked station arrives as the UpdateEvent's data, a KeyValueItem, and
        // the picker finishes. The speaker's playing value stays CurrentQueue with no track.
        assertTrue(idleUntil(() -> chosen[0] != null));
        assertEquals("Harbour News", ((com.galsaza.model.entry.KeyValueItem) chosen[0]).getLabel());
        assertTrue(alarm.isFinishing());
        assertEquals("CurrentQueue|", screen.playing());
    }

    @Test
    public void aSearchedAlbumsProgrammeIsPlayed() throws Exception {
        // Search results sit in a PTRListView, so rows are read from the ListView it wraps.
        final ListView results = ((com.pulltorefresh.library.view.PTRListView) searchFor("sea").getView().findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(rows(results).toString(), idleUntil(() -> rows(results).contains("Tales of the Sea")));
        click(results, "Tales of the Sea");

        final ListView programmes = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(programmes).contains("Salt and Silver")));
        // rowButton finds the vmore button inside the Salt and Silver row; tapping it plays that
        // programme, as the expected string shows.
        com.galsaza.view.pagesmsccontent.CatalogueScreen.rowButton(programmes, "Salt and Silver", R.id.vmore).performClick();
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Tales of the Sea|Salt and Silver")));
    }

    @Test
    public void aProgrammeFoundOnTheProgrammeTabOpensItsAlbumWhichStartsPlaying() throws Exception {
        android.view.View search = searchFor("salt").getView();
        final ListView results = ((com.pulltorefresh.library.view.PTRListView) search.findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(idleUntil(() -> rows(results).contains("Salt and Silver")));
        // radio_four switches the results to the programme tab. Tapping a programme opens
        // AlbumInfoDetailFragment, which starts playback without any further tap.
        search.findViewById(R.id.radio_four).performClick();
        click(results, "Salt and Silver");
        assertTrue(idleUntil(() -> screen.top() instanceof com.galsaza.view.pagesmsccontent.albumdetail2.AlbumInfoDetailFragment));
        final ListView programmes = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(programmes).contains("The Drowned Bell") && rows(programmes).contains("Salt and Silver")));
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Salt and Silver|The Lighthouse Keeper")));
    }

    @Test
    public void theSearchPageBuiltAgainKeepsOneSearchBoxAndOneTabBar() throws Exception {
        android.support.v4.app.Fragment search = searchFor("sea");
        final ListView results = ((com.pulltorefresh.library.view.PTRListView) search.getView().findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(idleUntil(() -> rows(results).contains("Tales of the Sea")));
        // Header views are counted before the rebuild. The search box and tab bar are list
        // headers, so a rebuild that added them again would raise the count.
        int headers = results.getHeaderViewsCount();
        // the page's view is built again over the view it keeps, as when the page is detached and attached
        screen.activity.getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        screen.activity.getSupportFragmentManager().beginTransaction().attach(search).commitNow();
        assertEquals(headers, results.getHeaderViewsCount());
    }

    /** Opens the search from the main page's "more" button and searches the word in its box. */
    private android.support.v4.app.Fragment searchFor(String word) throws Exception {
        // Waits for the categories first so the main page has loaded before its more button is
        // used. Idling the looper lets the search page's transaction finish, so screen.top()
        // returns that page.
        QingtingMainFragment main = screen.open(new QingtingMainFragment());
        final ListView categories = main.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(categories).contains("Net Station")));
        main.getView().findViewById(R.id.vmore).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.support.v4.app.Fragment searchPage = screen.top();
        searchPage.getView().findViewById(R.id.vsearch_box).performClick();
        // The box lives in a PopupWindow held in the private historyPopup field of
        // QingtingSearchFragment. The field is read by reflection once the box tap has shown the
        // popup.
        java.lang.reflect.Field popup = com.galsaza.view.pagesmsccontent.albumdetail2.QingtingSearchFragment.class.getDeclaredField("historyPopup");
        popup.setAccessible(true);
        android.widget.EditText box = findEditText(((android.widget.PopupWindow) popup.get(searchPage)).getContentView());
        box.setText(word);
        // Sending IME_ACTION_SEARCH to the box acts like the keyboard's search key. The method
        // returns at once, so callers wait for the results themselves.
        box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        return searchPage;
    }

    /**
     * Depth-first search, in child order, that returns the first EditText found, v itself
     * included. It returns null when there is none, and also for a null v.
     */
    static android.widget.EditText findEditText(android.view.View v) {
        if (v instanceof android.widget.EditText) {
            return (android.widget.EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
