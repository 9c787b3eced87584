/*
 * Points AlbumApi at a local StandInCloud through the qingting.api.base system property, with a
 * QingtingHandler serving search, station pages and per-speaker favourites. The search test
 * depends on its order: a search with an empty token fails, addSearchCallback yields a SessionInfo
 * that is stored in AppConfig, and later searches pass its token. The AppConfig session is cleared
 * before and after each test so no token carries over.
 */
package com.galsaza.api.qingting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.qingting.AlbumItem;
import com.galsaza.model.qingting.ContentItem;
import com.galsaza.model.qingting.SessionInfo;
import com.galsaza.model.qingting.search.QingtingAlbumResult;
import com.galsaza.model.qingting.search.QingtingProgramResult;
import com.galsaza.model.qingting.search.QingtingRadioResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.QingtingHandler;
import standin.cloud.StandInCloud;

/**
 * What the Qingting FM pages rest on: the access token and the calls that need it (search, an
 * album's programmes), and the speaker's own lists (station pages, favourites per speaker),
 * against the cloud stand-in's Qingting handler.
 */
@RunWith(RobolectricTestRunner.class)
public class QingtingApiTest {

    private StandInCloud cloud;
    private QingtingHandler qingting;

    @Before
    public void start() throws Exception {
        qingting = new QingtingHandler();
        cloud = new StandInCloud().with("/qingting", qingting).start();
        System.setProperty("qingting.api.base", cloud.url("/qingting"));
        AppConfig.getInstance().setMusicGroup(null);
    }

    @After
    public void stop() {
        cloud.stop();
        // Cleared so later tests do not reach a cloud that has stopped.
        System.clearProperty("qingting.api.base");
        AppConfig.getInstance().setMusicGroup(null);
    }

    /**
     * Fails with "no answer" when nothing arrived within about 5 seconds, rather than leaving a
     * null for a cast to trip on.
     */
    private static void waitFor(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", box[0]);
    }

    /**
     * One callback type for every search step: onSuccess, onResults and onError all write box[0],
     * so callers tell them apart by type; box[1] holds the total only after results.
     */
    static class Search implements AlbumApi.SearchCallback {
        final Object[] box = new Object[2];

        public void onSuccess(SessionInfo session) {
            box[0] = session;
        }

        public void onResults(int total, List<com.galsaza.model.qingting.search.AlbumItem> results) {
            box[0] = results;
            box[1] = total;
        }

        public void onError(Throwable cause) {
            box[0] = cause;
        }
    }

    @Test
    public void searchNeedsTheTokenAndTellsStationsAlbumsAndProgrammesApart() throws Exception {
        Search refused = new Search();
        // No token yet, so the search must end in onError.
        AlbumApi.searchAll("the", "", refused);
        waitFor(refused.box);
        assertTrue(refused.box[0] instanceof Throwable);

        Search token = new Search();
        // The callback's box[0] must then hold the SessionInfo whose token later searches pass.
        AlbumApi.addSearchCallback(token);
        waitFor(token.box);
        AppConfig.getInstance().setMusicGroup((SessionInfo) token.box[0]);
        assertTrue(AppConfig.getInstance().getSession().token.length() > 0);

        Search all = new Search();
        AlbumApi.searchAll("sea", AppConfig.getInstance().getSession().token, all);
        waitFor(all.box);
        List<com.galsaza.model.qingting.search.AlbumItem> hits = (List<com.galsaza.model.qingting.search.AlbumItem>) all.box[0];
        assertEquals(1, hits.size());
        assertTrue(hits.get(0) instanceof QingtingAlbumResult);
        // "sea" matches a single album, id 501.
        assertEquals(501, hits.get(0).id);

        // A one-letter query matches several kinds: a station must come first and programmes last,
        // and the third from the end is a programme that names its album.
        Search mixed = new Search();
        AlbumApi.searchAll("t", AppConfig.getInstance().getSession().token, mixed);
        waitFor(mixed.box);
        hits = (List<com.galsaza.model.qingting.search.AlbumItem>) mixed.box[0];
        assertTrue(hits.get(0) instanceof QingtingRadioResult);
        assertTrue(hits.get(hits.size() - 1) instanceof QingtingProgramResult);
        assertEquals("Tales of the Sea", ((QingtingProgramResult) hits.get(hits.size() - 3)).albumName);
    }

    @Test
    public void stationPagesReportTheCategorysTotalAndFavouritesAreThoseOfTheSpeaker() throws Exception {
        final Object[] page = new Object[2];
        AlbumApi.loadStationPage("10.0.0.5", 2, 1, 1243, new AlbumApi.AlbumLoadListener<AlbumItem>() {
            public void onLoaded(int total, List<AlbumItem> items) {
                page[0] = items;
                page[1] = total;
            }

            public void onError(Throwable cause) {
                page[0] = cause;
            }
        });
        waitFor(page);
        List<AlbumItem> stations = (List<AlbumItem>) page[0];
        // The listener's total is 2 while the page holds one station, so total counts the whole
        // category, not the page.
        assertEquals(2, page[1]);
        assertEquals(1, stations.size());
        assertEquals("Night Jazz", stations.get(0).title);
        // index arrives as the string 388.
        assertEquals("388", stations.get(0).index);

        qingting.addFavorite("10.0.0.6", 302);
        final Object[] favourites = new Object[1];
        AlbumApi.loadFavorites("10.0.0.6", new AlbumApi.ListCallback() {
            public void onSuccess(List<ContentItem> results) {
                favourites[0] = results;
            }

            public void onError(Throwable cause) {
                favourites[0] = cause;
            }
        });
        waitFor(favourites);
        List<ContentItem> channels = (List<ContentItem>) favourites[0];
        assertEquals(2, channels.size());
        assertEquals("Science Hour", channels.get(1).name);
    }
}
