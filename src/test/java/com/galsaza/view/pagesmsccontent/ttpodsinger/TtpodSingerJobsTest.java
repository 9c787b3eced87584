/*
 * Drives a TtpodSingerSongsFragment inside a CatalogueScreen whose StandInCloud serves a
 * TtpodHandler under "/ttpod". Both TTPod system properties point at that handler before
 * screen.start(). Each test opens a page, waits with idleUntil until the expected rows appear,
 * then taps rows and checks one of three things: the list order, what screen.playing() reports, or
 * which fragment is on top. The screen field is shared by setup, teardown and the tests.
 */
package com.galsaza.view.pagesmsccontent.ttpodsinger;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.model.data.InfoBean;
import com.galsaza.view.pagesmsccontent.CatalogueScreen;
import com.pulltorefresh.library.view.PTRListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.StandInCloud;
import standin.cloud.TtpodHandler;

/**
 * A TTPod singer's page (opened as the song options' artist entry opens it) against the cloud
 * stand-in: his songs, most picked first, played on the speaker, and one of his albums' songs.
 */
@RunWith(RobolectricTestRunner.class)
public class TtpodSingerJobsTest {

    /**
     * Rebuilt before each test; its cloud field supplies the base address that the TTPod
     * properties are set to.
     */
    private CatalogueScreen screen;

    @Before
    public void start() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/ttpod", new TtpodHandler()));
        // The properties are set after the screen is built, because the address comes from its
        // cloud, and before start(), so they are already in place when the page is opened.
        System.setProperty("ttpod.api.base", screen.cloud.url("/ttpod"));
        System.setProperty("ttpod.search.base", screen.cloud.url("/ttpod"));
        screen.start();
    }

    @After
    public void stop() throws Exception {
        screen.stop();
        // System properties are global to the JVM, so they are cleared here, after stop(), to keep
        // the handler's address out of later test classes.
        System.clearProperty("ttpod.api.base");
        System.clearProperty("ttpod.search.base");
    }

    @Test
    public void aSingersSongsArePlayedAndAnAlbumsSongsListed() throws Exception {
        InfoBean singer = new InfoBean();
        singer.id = 7001;
        singer.name = "Lin Hai";
        TtpodSingerSongsFragment page = new TtpodSingerSongsFragment();
        page.setSinger(singer);
        screen.open(page);
        // PTRListView wraps the real ListView; getRefreshableView returns the inner list whose
        // rows rows() reads.
        final ListView songs = ((PTRListView) page.getView().findViewById(R.id.vlist)).getRefreshableView();
        // "Small River" ranks last, so its arrival is taken as the list being loaded; the message
        // prints the rows seen if the wait times out.
        assertTrue(rows(songs).toString(), idleUntil(() -> rows(songs).contains("Small River")));
        java.util.List<String> shown = rows(songs);
        // Checks most-picked-first as relative positions: Harbour Lights, then Folded Paper, then
        // Tide Song, then Small River.
        assertTrue(shown.toString(), shown.indexOf("Harbour Lights") < shown.indexOf("Folded Paper")
                && shown.indexOf("Folded Paper") < shown.indexOf("Tide Song") && shown.indexOf("Tide Song") < shown.indexOf("Small River"));
        click(songs, "Folded Paper");
        // playing() reports "singer|title", so this shows the tapped row was sent with the
        // singer's name.
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Lin Hai|Folded Paper")));

        // The album tab reuses the same list view, so from here songs holds album rows, not song
        // rows.
        page.getView().findViewById(R.id.radio_album).performClick();
        assertTrue(rows(songs).toString(), idleUntil(() -> rows(songs).contains("Paper Boats")));
        click(songs, "Paper Boats");
        // Tapping an album pushes a PlaylistFragment on top; the cast fails if anything else is
        // shown.
        final ListView albumSongs = ((com.galsaza.view.pagesmsccontent.PlaylistFragment) screen.top()).listView;
        assertTrue(idleUntil(() -> rows(albumSongs).contains("Folded Paper") && rows(albumSongs).contains("Small River")));
    }

    @Test
    public void theSongOptionsArtistEntryFindsTheSingersPage() throws Exception {
        com.galsaza.model.AlbumInfo song = new com.galsaza.model.AlbumInfo();
        song.album = "Paper Boats";
        song.albumId = 8102;
        com.galsaza.view.pagesmsccontent.album.list.AlbumListFragment album = new com.galsaza.view.pagesmsccontent.album.list.AlbumListFragment();
        album.setSourceItem(song, true, "http://api.dongting.com/song/album/8102");
        screen.open(album);
        final ListView albumSongs = album.listView;
        assertTrue(idleUntil(() -> rows(albumSongs).contains("Folded Paper")));
        CatalogueScreen.rowButton(albumSongs, "Folded Paper", R.id.vmore).performClick();
        // optionsPopup is a private field of BaseSongOptionsFragment; it is read from the album
        // page through reflection, and get throws unless the page is an instance of that class.
        java.lang.reflect.Field sheet = com.galsaza.view.pagesmsccontent.BaseSongOptionsFragment.class.getDeclaredField("optionsPopup");
        sheet.setAccessible(true);
        final ListView options = (ListView) ((android.widget.PopupWindow) sheet.get(album)).getContentView().findViewById(R.id.vlist);
        assertTrue(rows(options).toString(), rows(options).contains("Go to artist"));
        click(options, "Go to artist");
        // Waits for both the fragment and its view, since getView() is null until the view has
        // been created.
        assertTrue(idleUntil(() -> screen.top() instanceof TtpodSingerSongsFragment && screen.top().getView() != null));
        final ListView songs = ((PTRListView) screen.top().getView().findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(rows(songs).toString(), idleUntil(() -> rows(songs).contains("Harbour Lights") && rows(songs).contains("Small River")));
    }

    @Test
    public void theAlbumTabChosenWhileTheSongsLoadListsTheAlbums() throws Exception {
        InfoBean singer = new InfoBean();
        singer.id = 7001;
        singer.name = "Lin Hai";
        TtpodSingerSongsFragment page = new TtpodSingerSongsFragment();
        page.setSinger(singer);
        // Added without screen.open; executePendingTransactions creates the view at once, so the
        // tab can be clicked straight away.
        com.galsaza.view.pagesmsccontent.FragmentUtils.addFragment(screen.activity, R.id.vfrag, page, true);
        screen.activity.getSupportFragmentManager().executePendingTransactions();
        // The songs asked for on opening have not been handled yet when the album tab is chosen.
        page.getView().findViewById(R.id.radio_album).performClick();
        final ListView list = ((PTRListView) page.getView().findViewById(R.id.vlist)).getRefreshableView();
        assertTrue(rows(list).toString(), idleUntil(() -> rows(list).contains("Paper Boats")));
        // "Small River" is one of the singer's songs, so its absence shows the songs arriving late
        // did not replace the album list.
        assertTrue(rows(list).toString(), !rows(list).contains("Small River"));
    }
}
