/*
 * Drives TidalApi and TidalUrlBuilder against a StandInCloud serving a TidalHandler, with the
 * image base pointed at the same cloud and a GB account for user u7 set as speaker-1's current
 * user. Every request gets a fresh Result, whose await idles the main looper until a success or
 * failure callback has counted its latch down; the test then checks the stored fields. The tests
 * walk through What's New, genres and moods, album, playlist and artist lists, search, favourites
 * with playlist edits, and the URL the queue uses. Several tests chain calls, feeding a path, id,
 * account field or tag from one answer into the next request.
 */
package com.galsaza.api.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.tidal.ItemInfo;
import com.galsaza.model.tidal.MusicItem;
import com.galsaza.model.tidal.PlaylistItem;
import com.galsaza.model.tidal.TidalCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.cloud.StandInCloud;
import standin.cloud.TidalHandler;

/**
 * The TIDAL jobs' requests and answers (TidalApi, TidalUrlBuilder) against the cloud stand-in's
 * TIDAL handler, with the account the speaker reported (AccountManager).
 */
@RunWith(RobolectricTestRunner.class)
public class TidalApiTest {

    private StandInCloud cloud;
    private TidalHandler tidal;

    /** What a callback got: the list type, the total, the items, or the error. */
    static class Result implements TidalApi.TidalListCallback, TidalApi.DiscoveryCallback, TidalApi.FavoriteCallback {
        /**
         * The latch counts one, so the first success or failure releases await; later callbacks
         * still overwrite their fields.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String type;
        int total;
        List<MusicItem> items;
        List<TidalCategory> categories;
        /**
         * Holds the result of the single-string success, which the playlist test sends as the tag
         * for its edits.
         */
        String value;
        Throwable error;

        @Override
        public void onSuccess(String type, int total, List<MusicItem> items) {
            this.type = type;
            this.total = total;
            this.items = items;
            done.countDown();
        }

        @Override
        public void onSuccess(List<TidalCategory> categories) {
            this.categories = categories;
            done.countDown();
        }

        @Override
        public void onSuccess(String value) {
            this.value = value;
            done.countDown();
        }

        @Override
        public void onFailure(Throwable error) {
            this.error = error;
            done.countDown();
        }

        /**
         * onError leaves the latch alone, so only onSuccess or onFailure ends await; an answer
         * given here alone ends in the "no answer" assertion.
         */
        @Override
        public void onError(Throwable error) {
        }

        /** Runs the main looper, where the answers are handed over, until one came (10 s at most). */
        Result await() throws InterruptedException {
            // The deadline is 10 s from now; each round idles the looper once, then waits up to 10
            // ms on the latch.
            long end = System.currentTimeMillis() + 10000;
            while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
                done.await(10, TimeUnit.MILLISECONDS);
            }
            assertTrue("no answer", done.getCount() == 0);
            return this;
        }
    }

    @Before
    public void startCloud() throws Exception {
        tidal = new TidalHandler();
        cloud = new StandInCloud().with("/tidal", tidal).start();
        // Both bases point at the cloud, and stopCloud clears them so they don't reach other
        // tests, since system properties are global.
        System.setProperty("tidal.api.base", cloud.url("/tidal"));
        System.setProperty("tidal.image.base", cloud.url("/images"));
        ItemInfo account = new ItemInfo();
        account.setUserId("u7");
        account.setSession("s-u7");
        // GB is the value that shows up as countryCode=GB in the URL checked in the queue test.
        account.countryCode = "GB";
        AccountManager.getInstance().setCurrentUser("speaker-1", account);
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("tidal.api.base");
        System.clearProperty("tidal.image.base");
    }

    private static List<String> titles(List<MusicItem> items) {
        // Copies the titles in list order; Arrays.asList gives a List whose equals compares
        // element by element with the expected lists.
        String[] t = new String[items.size()];
        for (int i = 0; i < t.length; i++) {
            t[i] = items.get(i).title;
        }
        return Arrays.asList(t);
    }

    /** What's New lists its categories, then a category's tracks page by page. */
    @Test
    public void whatsNewCategoriesAndPagedTracks() throws Exception {
        Result categories = new Result();
        TidalApi.discoverFeatured(categories);
        categories.await();
        // The first category's path is what the request below passes on as the list to load.
        assertEquals("new", categories.categories.get(0).path);
        assertTrue(categories.categories.get(0).hasTracks);

        Result page = new Result();
        TidalApi.loadList("featured", categories.categories.get(0).path, "tracks", "320x320", 2, 50, page);
        page.await();
        assertEquals("tracks", page.type);
        // The total (4) is larger than the two items returned, so the length of the whole list
        // comes from total and not from items.size().
        assertEquals(4, page.total);
        assertEquals(Arrays.asList("Sunroom", "Undertow"), titles(page.items));
        MusicItem first = page.items.get(0);
        assertEquals("Cora Lind", first.artist);
        assertEquals(205, first.albumId);
        // The cover URL joins the image base, "c" with the album id, and the requested size: album
        // 205 at 320x320 gives <image base>/c205/320x320.jpg.
        assertEquals(cloud.url("/images") + "/c205/320x320.jpg", first.coverUrl);
    }

    /** Genres open their albums; moods open their playlists (uuid, type). */
    @Test
    public void genresAndMoods() throws Exception {
        Result genres = new Result();
        TidalApi.loadGenres("220x146", genres);
        genres.await();
        assertEquals("Folk", genres.categories.get(1).name);

        Result albums = new Result();
        // The path of Folk, the second genre, picks the album list.
        TidalApi.requestItems("genres", genres.categories.get(1).path, "albums", "160x160", 0, 50, albums);
        albums.await();
        assertEquals(Arrays.asList("River Songs", "Best of the Hollow"), titles(albums.items));

        Result moods = new Result();
        TidalApi.getCategoryTracks("moods", "relax", "playlists", "320x214", 0, 50, moods);
        moods.await();
        assertEquals(2, moods.total);
        // Playlist entries come back as PlaylistItem inside the MusicItem list, so the cast
        // exposes uuid and playlistType.
        PlaylistItem playlist = (PlaylistItem) moods.items.get(1);
        assertEquals("pl-focus", playlist.uuid);
        assertEquals("EDITORIAL", playlist.playlistType);
    }

    /** An album's and a playlist's tracks; an artist's top tracks and its EPs and singles. */
    @Test
    public void detailAndArtistLists() throws Exception {
        Result album = new Result();
        TidalApi.fetchAlbums("201", "320x320", "", 0, 50, album);
        album.await();
        assertEquals(Arrays.asList("Aurora", "Polar Night", "Midnight Sun"), titles(album.items));

        Result playlist = new Result();
        TidalApi.fetchSubItems("playlists", "pl-chill", "320x320", "", 0, 3, playlist);
        playlist.await();
        assertEquals(Arrays.asList("Polar Night", "Riverbed", "Sunroom"), titles(playlist.items));

        Result eps = new Result();
        TidalApi.loadArtistSection("artists", "101", "160x160", "EPSANDSINGLES", 0, 50, eps);
        eps.await();
        // The section name passed in comes back as the list type.
        assertEquals("EPSANDSINGLES", eps.type);
        assertEquals(Arrays.asList("Small Hours EP"), titles(eps.items));

        Result top = new Result();
        TidalApi.loadArtistTracks("artists", "102", "320x320", "Tracks", 0, 50, top);
        top.await();
        assertEquals(Arrays.asList("Undertow", "Riverbed", "Hollow Road"), titles(top.items));
    }

    /** Search of each type finds by the typed words. */
    @Test
    public void searchFindsTracksAndArtists() throws Exception {
        Result tracks = new Result();
        TidalApi.searchTracks("glass", "tracks", "320x320", 0, 50, tracks);
        tracks.await();
        assertEquals(Arrays.asList("Glasshouse"), titles(tracks.items));

        Result artists = new Result();
        TidalApi.searchArtists("hollow", "artists", "160x107", 0, 50, artists);
        artists.await();
        assertEquals("Bram Hollow", artists.items.get(0).title);
        // Id 102 is the artist whose top tracks detailAndArtistLists reads.
        assertEquals(102, artists.items.get(0).id);
    }

    /** Favourites are added, listed and removed; a playlist edit sends its tag, a stale tag is refused. */
    @Test
    public void favouritesAndPlaylistEdits() throws Exception {
        ItemInfo account = AccountManager.getInstance().getItemInfo("speaker-1");
        Result add = new Result();
        // Success and failure both count the latch down, so the test checks add.error to know the
        // add went through.
        TidalApi.addFavorite(account.userId, "albums", "albumId", "203", account.sessionId, add);
        add.await();
        assertEquals(null, add.error);
        Result mine = new Result();
        TidalApi.fetchCollection(account.userId, "albums", account.sessionId, "160x160", 0, 9999, mine);
        mine.await();
        assertEquals(Arrays.asList("River Songs"), titles(mine.items));
        Result remove = new Result();
        TidalApi.removeFavorite(account.userId, "albums", "203", account.sessionId, remove);
        remove.await();
        // Removal is checked on the handler's own favourites store rather than through another
        // request.
        assertTrue(tidal.favorites("u7", "albums").isEmpty());

        // The handler gets a user playlist pl-mine holding track 301, so the edits below start
        // from a known list.
        tidal.addUserPlaylist("u7", "pl-mine", "Mine", 301);
        Result own = new Result();
        TidalApi.getPlaylists(account.userId, account.sessionId, "playlists", "320x214", own);
        own.await();
        assertEquals("USER", ((PlaylistItem) own.items.get(0)).playlistType);
        Result tag = new Result();
        // The tag arrives through the single-string success and is kept in tag.value for the
        // edits.
        TidalApi.fetchPlaylistTag("playlists", "pl-mine", 0, "Mine", tag);
        tag.await();
        Result added = new Result();
        TidalApi.addToPlaylist("pl-mine", "305", 0, account.sessionId, tag.value, added);
        added.await();
        // Track 305 goes in ahead of 301, in line with the 0 passed in the add call.
        assertEquals(Arrays.asList(305L, 301L), tidal.playlistTracks("pl-mine"));
        Result stale = new Result();
        // The delete sends the same tag the add already used; it is refused, and the list stays
        // [305, 301].
        TidalApi.deleteFromPlaylist("pl-mine", 0, account.sessionId, tag.value, stale);
        stale.await();
        assertNotNull(stale.error);
        assertEquals(Arrays.asList(305L, 301L), tidal.playlistTracks("pl-mine"));
    }

    /** The queue's search URL is the list's own address, and the tracks become the speaker's queue. */
    @Test
    public void queueUrlListsTheTracksPlayed() throws Exception {
        String url = TidalUrlBuilder.buildUrl("genres", "Pop", "tracks", 0, 50);
        // buildUrl appends offset and limit from its numbers and the current account's
        // countryCode: genres, Pop, tracks, 0, 50 with GB gives <tidal
        // base>/genres/Pop/tracks?offset=0&limit=50&countryCode=GB.
        assertEquals(cloud.url("/tidal") + "/genres/Pop/tracks?offset=0&limit=50&countryCode=GB", url);
        Result tracks = new Result();
        TidalApi.getGenreTracks("genres", "Pop", "tracks", "320x320", 0, 50, tracks);
        tracks.await();
        // toAlbumInfo turns a listed track into the AlbumInfo the queue holds, keeping title and
        // artist and giving songId 308 for this entry.
        AlbumInfo info = MusicItem.toAlbumInfo(tracks.items.get(1));
        assertEquals("Glasshouse", info.title);
        assertEquals("Cora Lind", info.artist);
        assertEquals(308, info.songId);
    }
}
