/*
 * Exercises SearchApi and SongApi against a StandInCloud serving a TtpodHandler, with the TTPod
 * API base and the search base both set to that one address. Each request stores its answer in an
 * Object array, and waitFor idles the main looper until the first slot is filled, failing with "no
 * answer" after 500 rounds. The tests cover singer search by part of a name, a singer's songs one
 * page at a time, the singer's albums, and an album address on the dongting host that is answered
 * from the configured base.
 */
package com.galsaza.api.ttpod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.api.SearchApi;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.RawSong;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.StandInCloud;
import standin.cloud.TtpodHandler;

/**
 * What the TTPod singer and album pages rest on: the singer search of the song options' artist
 * entry, a singer's songs page by page and albums, and an album's songs from its dongting address,
 * all against the cloud stand-in's TTPod handler.
 */
@RunWith(RobolectricTestRunner.class)
public class TtpodCatalogueTest {

    private StandInCloud cloud;

    @Before
    public void start() throws Exception {
        cloud = new StandInCloud().with("/ttpod", new TtpodHandler()).start();
        // Both properties point at /ttpod, and stop clears them so no other test picks them up.
        System.setProperty("ttpod.api.base", cloud.url("/ttpod"));
        System.setProperty("ttpod.search.base", cloud.url("/ttpod"));
    }

    @After
    public void stop() {
        cloud.stop();
        System.clearProperty("ttpod.api.base");
        System.clearProperty("ttpod.search.base");
    }

    /**
     * Runs 500 rounds of looper idle plus a 10 ms sleep, at least 5 s in all, then asserts that
     * something came.
     */
    private static void waitFor(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", box[0]);
    }

    /**
     * Collects SearchApi answers: box[0] gets the list or the error, and box[1] gets the page
     * count when the two-argument success runs.
     */
    static class Answer implements SearchApi.SongSearchCallback {
        final Object[] box = new Object[2];

        public void onSuccess(List<AlbumInfo> list) {
            box[0] = list;
        }

        /**
         * box[1] stays null unless this overload is the one called; the singer search checks it.
         */
        public void onSuccess(List<AlbumInfo> list, int pages) {
            box[0] = list;
            box[1] = pages;
        }

        public void onFailure(Throwable error) {
            box[0] = error;
        }
    }

    @Test
    public void singerSearchFindsTheSingerByPartOfTheName() throws Exception {
        Answer answer = new Answer();
        SearchApi.searchArtists("lin", 1, 50, answer);
        waitFor(answer.box);
        // If a failure came instead, box[0] holds a Throwable and the unchecked cast or the access
        // after it throws.
        List<AlbumInfo> singers = (List<AlbumInfo>) answer.box[0];
        assertEquals(1, singers.size());
        assertEquals("Lin Hai", singers.get(0).artist);
        // artistId 7001 is the singer id the songs and albums test asks for.
        assertEquals(7001, singers.get(0).artistId);
        assertEquals(1, answer.box[1]);
    }

    @Test
    public void singerSongsComePageByPageWithTheirCountsAndAlbumsWithTheirSongs() throws Exception {
        final Object[] box = new Object[3];
        // Asks for singer 7001's songs, page 2 at 3 per page: the singer has 4 songs, so there are
        // 2 pages and the second holds the 1 song left over.
        SongApi.getSongs(7001, 2, 3, new SongApi.SongCallback() {
            public void onSuccess(List<RawSong> songs, int total, int pageTotal) {
                box[0] = songs;
                box[1] = total;
                box[2] = pageTotal;
            }

            public void onError(Throwable error) {
                box[0] = error;
            }
        });
        waitFor(box);
        List<RawSong> page = (List<RawSong>) box[0];
        assertEquals(4, box[1]);
        assertEquals(2, box[2]);
        assertEquals(1, page.size());
        assertEquals("Small River", page.get(0).songName);
        // Each song carries a urlList whose first entry is the stream address.
        assertTrue(page.get(0).urlList.get(0).url.endsWith("/stream/90014.mp3"));

        final Object[] albums = new Object[1];
        SongApi.getAlbums(7001, new SongApi.AlbumCallback() {
            public void onSuccess(List<AlbumInfo> list) {
                albums[0] = list;
            }

            public void onError(Throwable error) {
                albums[0] = error;
            }
        });
        waitFor(albums);
        List<AlbumInfo> list = (List<AlbumInfo>) albums[0];
        assertEquals(2, list.size());
        assertEquals("Paper Boats", list.get(1).album);
        assertEquals(2, list.get(1).count);
    }

    @Test
    public void anAlbumAddressOfTheCatalogueHostIsReadFromTheSetting() throws Exception {
        Answer answer = new Answer();
        // The address names the dongting host, yet the answer comes from the configured cloud: the
        // play URI begins with the /ttpod base.
        SearchApi.fetchSongList("http://api.dongting.com/song/album/8101", answer);
        waitFor(answer.box);
        List<AlbumInfo> songs = (List<AlbumInfo>) answer.box[0];
        assertEquals(2, songs.size());
        assertEquals("Harbour Lights", songs.get(0).title);
        // duration is compared as a long, hence the L suffix.
        assertEquals(205000L, songs.get(0).duration);
        assertTrue(songs.get(0).playUri.startsWith(cloud.url("/ttpod")));
    }
}
