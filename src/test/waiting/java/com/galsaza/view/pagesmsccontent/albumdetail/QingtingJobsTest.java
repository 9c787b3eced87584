package com.galsaza.view.pagesmsccontent.albumdetail;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertTrue;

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

    @Before
    public void start() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/qingting", new QingtingHandler()));
        System.setProperty("qingting.api.base", screen.cloud.url("/qingting"));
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
        final ListView categories = (ListView) main.getView().findViewById(R.id.content_view);
        assertTrue(rows(categories).toString(), idleUntil(() -> rows(categories).contains("Net Station") && rows(categories).contains("Music")));
        click(categories, "Net Station");

        final ListView stations = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(stations).contains("Night Jazz") && rows(stations).contains("Valley Talk")));
        click(stations, "Night Jazz");
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Night Jazz|Night Jazz")));
    }

    @Test
    public void aFavouriteChannelsAlbumIsPlayedAsAQueue() throws Exception {
        QingtingMainFragment main = screen.open(new QingtingMainFragment());
        final ListView list = (ListView) main.getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(list).contains("Net Station")));
        main.getView().findViewById(R.id.radio_two).performClick();
        assertTrue(rows(list).toString(), idleUntil(() -> rows(list).contains("Evening Stories") && !rows(list).contains("Net Station")));
        click(list, "Evening Stories");

        final ListView albums = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(albums).contains("Tales of the Sea") && rows(albums).contains("Mountain Legends")));
        click(albums, "Tales of the Sea");

        final ListView programmes = (ListView) screen.top().getView().findViewById(R.id.content_view);
        assertTrue(idleUntil(() -> rows(programmes).contains("Salt and Silver")));
        screen.top().getView().findViewById(R.id.vplay).performClick();
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("Tales of the Sea|The Lighthouse Keeper")));
    }
}
