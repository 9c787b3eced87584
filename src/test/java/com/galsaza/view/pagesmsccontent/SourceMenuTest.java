package com.galsaza.view.pagesmsccontent;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.genre.GenreListFragment;
import com.galsaza.view.pagesmsccontent.genre.XimalayaFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.StandInCloud;
import standin.cloud.XimalayaHandler;

/**
 * The source menu's entries (MusicSourceManager) on the music home: a picked source opens its
 * page, and Ximalaya's category, tag and album lead to a track that the speaker plays. Against the
 * stand-in cloud and speaker on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceMenuTest {

    CatalogueScreen screen;

    @After
    public void stop() throws Exception {
        System.clearProperty("ximalaya.api.base");
        screen.stop();
    }

    @Test
    public void ximalayaPickedOnTheMusicHomeLeadsToATrackPlayedOnTheSpeaker() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/ximalaya", new XimalayaHandler()));
        System.setProperty("ximalaya.api.base", screen.cloud.url("/ximalaya"));
        MusicContentPagersActivity activity = screen.start();
        MainScreenPagesTest.openMenu(activity, "Music");
        click((ListView) screen.top().getView().findViewById(R.id.vlist), "Ximalaya");
        assertTrue(idleUntil(() -> screen.top() instanceof XimalayaFragment && screen.top().getView() != null
                && rows(list()).contains("Audiobooks")));
        click(list(), "Audiobooks");
        assertTrue(idleUntil(() -> screen.top() instanceof GenreListFragment && screen.top().getView() != null
                && rows(list()).contains("Fiction")));
        click(list(), "Fiction");
        assertTrue(idleUntil(() -> rows(list()).contains("River Town")));
        click(list(), "River Town");
        assertTrue(idleUntil(() -> rows(list()).contains("River Town 2: The Mill")));
        click(list(), "River Town 2: The Mill");
        assertTrue(screen.playing(), idleUntil(() -> screen.playing().equals("River Town|River Town 2: The Mill")));
    }

    private ListView list() {
        return (ListView) screen.top().getView().findViewById(R.id.content_view);
    }
}
