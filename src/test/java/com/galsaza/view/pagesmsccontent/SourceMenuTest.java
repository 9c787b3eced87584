package com.galsaza.view.pagesmsccontent;

import static com.galsaza.view.pagesmsccontent.CatalogueScreen.click;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.idleUntil;
import static com.galsaza.view.pagesmsccontent.CatalogueScreen.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.creative.CreativeMusicOverviewFragment;
import com.galsaza.view.pagesmsccontent.douban.DoubanLoginFragment;
import com.galsaza.view.pagesmsccontent.genre.GenreListFragment;
import com.galsaza.view.pagesmsccontent.genre.XimalayaFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.StandInCloud;
import standin.cloud.XimalayaHandler;

/**
 * The source menu's entries (MusicSourceManager) on the music home: only sources with a page get a
 * tile, a picked source opens its page as the other tiles do, and Ximalaya's category, tag and
 * album lead to a track that the speaker plays. Against the stand-in cloud and speaker on 127.0.0.1.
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
        // a tile for each source switched on that the page opens; radio.net and Deezer have no page
        List<String> tiles = rows((ListView) screen.top().getView().findViewById(R.id.vlist));
        assertTrue(tiles.toString(), tiles.containsAll(Arrays.asList("Douban FM", "Ximalaya", "QINGTINGFM", "QQ Music")));
        assertFalse(tiles.toString(), tiles.contains("radio.net") || tiles.contains("Deezer"));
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

    /** A source's tile opens its page as the other tiles do: earlier pages off the back stack. */
    @Test
    public void doubanPickedOnTheMusicHomeOpensItsSignInWithTheBackStackCleared() throws Exception {
        screen = new CatalogueScreen(new StandInCloud());
        MusicContentPagersActivity activity = screen.start();
        screen.open(new CreativeMusicOverviewFragment());
        assertTrue(activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
        click((ListView) screen.top().getView().findViewById(R.id.vlist), "Douban FM");
        assertTrue(idleUntil(() -> screen.top() instanceof DoubanLoginFragment));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    private ListView list() {
        return (ListView) screen.top().getView().findViewById(R.id.content_view);
    }
}
