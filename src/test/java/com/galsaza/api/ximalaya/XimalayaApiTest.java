/*
 * Exercises AlbumApi and AnchorApi against a StandInCloud serving a XimalayaHandler, with the
 * Ximalaya base set to its /ximalaya address. Answer gives every callback type a shared onError, a
 * done flag and an await that idles the main looper for up to 10 s. Menu, Items and Page add the
 * success path for menu entries, album or track items, and search pages. Tests chain calls: a
 * category's id leads to its tags and albums, an album's id to its tracks, and an anchor's id to
 * its albums. The last test checks that refused requests end in onError.
 */
package com.galsaza.api.ximalaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.api.ximalaya.request.AnchorApi;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya.util.RawAnchorItem;
import com.galsaza.model.ximalaya.util.RawTrack;
import com.galsaza.model.ximalaya.util.XimalayaPage;
import com.galsaza.model.ximalaya.util.XimalayaUtils;
import com.galsaza.model.ximalaya.util.XmlyAnchor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.StandInCloud;
import standin.cloud.XimalayaHandler;

/**
 * The requests and answers the Ximalaya pages rest on (AlbumApi for browsing, AnchorApi for search
 * and an album's track pages) against the cloud stand-in's Ximalaya catalogue.
 */
@RunWith(RobolectricTestRunner.class)
public class XimalayaApiTest {

    private StandInCloud cloud;

    /** Waits (idling the main looper, where answers arrive) until a callback came. */
    static class Answer {
        Throwable error;
        /**
         * done is set last in every callback, so await returns only after the result fields are
         * filled.
         */
        boolean done;

        /**
         * Polls every 20 ms after idling the looper, and fails with "no answer" if nothing came by
         * the deadline.
         */
        void await() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertTrue("no answer", done);
        }

        /**
         * Errors also set done, so a test must check error itself to tell failure from success.
         */
        public void onError(Throwable e) {
            error = e;
            done = true;
        }
    }

    static class Menu extends Answer implements AlbumApi.ListCallback {
        List<String> titles = new ArrayList<String>();
        /**
         * AnchorInfo entries serve as categories, tags and anchors alike, each with an id and a
         * title.
         */
        List<AnchorInfo> items;

        @Override
        public void onSuccess(List<AnchorInfo> result) {
            items = result;
            for (AnchorInfo a : result) {
                titles.add(a.title);
            }
            done = true;
        }
    }

    static class Items extends Answer implements AlbumApi.AlbumApiCallback {
        List<String> titles = new ArrayList<String>();
        List<XmlyItem> items;

        @Override
        public void onSuccess(List<XmlyItem> result) {
            items = result;
            for (XmlyItem a : result) {
                titles.add(a.title);
            }
            done = true;
        }
    }

    static class Page extends Answer implements AnchorApi.AnchorCallback {
        XimalayaPage page;

        @Override
        public void onSuccess(XimalayaPage page) {
            this.page = page;
            done = true;
        }
    }

    @Before
    public void start() throws Exception {
        cloud = new StandInCloud().with("/ximalaya", new XimalayaHandler()).start();
        System.setProperty("ximalaya.api.base", cloud.url("/ximalaya"));
    }

    @After
    public void stop() {
        cloud.stop();
        System.clearProperty("ximalaya.api.base");
    }

    @Test
    public void categoriesTagsAlbumsAndAnAlbumsTracksPageByPage() throws Exception {
        Menu categories = new Menu();
        AlbumApi.loadCategories(categories);
        categories.await();
        assertEquals("[Audiobooks, Comedy]", categories.titles.toString());

        // The first category, Audiobooks, supplies the id for the tag and album requests.
        int audiobooks = categories.items.get(0).id;
        Menu tags = new Menu();
        // The overload taking only an id and a callback answers with the category's tags.
        AlbumApi.fetchAlbums(audiobooks, tags);
        tags.await();
        assertEquals("[Fiction, History]", tags.titles.toString());
        // A tag entry carries its category's id rather than one of its own, so
        // tags.items.get(1).id equals the category id.
        assertEquals(audiobooks, tags.items.get(1).id);

        Items fiction = new Items();
        // This lists the albums of the Fiction tag in the category; fetchAnchorAlbums below, given
        // no tag, adds Three Kingdoms Nights to the same two.
        AlbumApi.fetchAlbums(audiobooks, "Fiction", 1, 10, fiction);
        fiction.await();
        assertEquals("[River Town, Night Train]", fiction.titles.toString());
        Items all = new Items();
        AlbumApi.fetchAnchorAlbums(audiobooks, 1, 10, all);
        all.await();
        assertEquals("[River Town, Night Train, Three Kingdoms Nights]", all.titles.toString());

        Items first = new Items();
        // Reads River Town's tracks two at a time: page 1 holds the first two, and page 2 holds
        // the third alone.
        AlbumApi.getTracks(fiction.items.get(0).id, 1, 2, first);
        first.await();
        assertEquals("[River Town 1: The Ferry, River Town 2: The Mill]", first.titles.toString());
        assertNotNull(first.items.get(0).playUrl);
        Items second = new Items();
        AlbumApi.getTracks(fiction.items.get(0).id, 2, 2, second);
        second.await();
        assertEquals("[River Town 3: The Flood]", second.titles.toString());
    }

    @Test
    public void anchorsOfACategoryAndTheAlbumsTheyPublished() throws Exception {
        Menu anchors = new Menu();
        // With three numbers and a callback, fetchAlbums answers with the category's anchors
        // instead of tags.
        AlbumApi.fetchAlbums(1, 1, 50, anchors);
        anchors.await();
        assertEquals("[Lin Storyteller, Old Wang]", anchors.titles.toString());
        Items albums = new Items();
        AlbumApi.getAnchorAlbums(anchors.items.get(0).id, 1, 10, albums);
        albums.await();
        assertEquals("[River Town, Night Train]", albums.titles.toString());
        assertEquals(2, albums.items.get(1).count);
    }

    @Test
    public void searchFindsAlbumsAnchorsAndPlayableTracks() throws Exception {
        Page albums = new Page();
        AnchorApi.searchAlbums("train", 1, 50, albums);
        albums.await();
        // Search pages hold their items untyped, so the test casts each to the type its search
        // returns.
        RawAnchorItem album = (RawAnchorItem) albums.page.items.get(0);
        assertEquals(1, albums.page.items.size());
        assertEquals("Night Train", album.title);
        assertEquals("Night Train: The Conductor", album.latestTrackTitle);

        Page anchors = new Page();
        AnchorApi.searchZhubos("wang", 1, 50, anchors);
        anchors.await();
        assertEquals("Old Wang", ((XmlyAnchor) anchors.page.items.get(0)).name);

        Page tracks = new Page();
        // searchTracks also returns the request URL it sent, in which the space in "night train"
        // is form-encoded as "+".
        String request = AnchorApi.searchTracks("night train", 1, 50, tracks);
        tracks.await();
        assertTrue(request, request.startsWith(cloud.url("/ximalaya") + "/search/tracks?q=night+train"));
        assertEquals(2, tracks.page.items.size());
        // toMusicItem turns a search track into an AlbumInfo with the album name and a playUri
        // under the /ximalaya base.
        AlbumInfo playable = XimalayaUtils.toMusicItem((RawTrack) tracks.page.items.get(0));
        assertEquals("Night Train: Platform Nine", playable.title);
        assertEquals("Night Train", playable.album);
        assertEquals(cloud.url("/ximalaya") + "/audio/70004", playable.playUri);
    }

    @Test
    public void aRefusedRequestReachesOnError() throws Exception {
        Menu tags = new Menu();
        // Category 99 is not in the catalogue, so the tags request is refused and await returns
        // through onError.
        AlbumApi.fetchAlbums(99, tags);
        tags.await();
        assertNotNull(tags.error);

        Page albums = new Page();
        // AnchorApi.fetchAlbums with the unknown key "nobody" fails the same way.
        AnchorApi.fetchAlbums("nobody", 1, 10, albums);
        albums.await();
        assertNotNull(albums.error);
    }
}
