package com.galsaza.view.pagesmsccontent;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.view.pagesmsccontent.genre.XimalayaFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.StandInCloud;
import standin.cloud.XimalayaHandler;

/**
 * The source menu's entries (MusicSourceManager) on the music home: a picked source opens its
 * page. Against the stand-in cloud and speaker on 127.0.0.1.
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
    public void ximalayaPickedOnTheMusicHomeOpensItsCategories() throws Exception {
        screen = new CatalogueScreen(new StandInCloud().with("/ximalaya", new XimalayaHandler()));
        System.setProperty("ximalaya.api.base", screen.cloud.url("/ximalaya"));
        MusicContentPagersActivity activity = screen.start();
        MainScreenPagesTest.openMenu(activity, "Music");
        CatalogueScreen.click((ListView) screen.top().getView().findViewById(R.id.vlist), "Ximalaya");
        assertTrue(CatalogueScreen.idleUntil(() -> screen.top() instanceof XimalayaFragment && screen.top().getView() != null
                && CatalogueScreen.rows((ListView) screen.top().getView().findViewById(R.id.content_view)).contains("Audiobooks")));
    }
}
