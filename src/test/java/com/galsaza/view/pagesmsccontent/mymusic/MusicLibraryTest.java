/*
 * Tests MusicLibrary against a fake phone media index filled by PhoneMusic: paging, grouping by
 * artist, filtering by artist or id list, and each song's folder. It also tests the phone's file
 * server, PhoneFileServer, which serves songs by id under /audio-item-<id>, with Range support.
 * Cover files are served only after MusicHelper has looked them up. A new index is built before
 * every test, so counts and ids are the same in each test.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.folder.CategoryItem;
import com.galsaza.model.folder.FolderQuery;

import org.c.a.PhoneFileServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's media index as the phone music pages read it (pages, artists/albums grouped, a
 * filter by artist or by ids, songs with their folder), and the phone's own file server the
 * speaker fetches the songs from.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicLibraryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void fillIndex() throws Exception {
        // A new empty index is installed before each test, which drops the previous test's rows.
        PhoneMusic.install();
        File rock = tmp.newFolder("Music", "Rock");
        File jazz = tmp.newFolder("Music", "Jazz");
        // Songs 1 and 2 are in Rock by Ann on album Trains, and song 3 is in Jazz by Bo. Song 1
        // holds bytes 1 to 8, which the range tests rely on.
        PhoneMusic.add(rock, 1, "Blue Train", "Ann", "Trains", "Rock", new byte[]{1, 2, 3, 4, 5, 6, 7, 8});
        PhoneMusic.add(rock, 2, "Amber", "Ann", "Trains", "Rock", new byte[]{9});
        PhoneMusic.add(jazz, 3, "Coda", "Bo", "Late", "Jazz", new byte[]{10, 11});
    }

    /**
     * Artist rows are shown as "artist:count" so the grouping tests can check the counts; other
     * rows give just the title.
     */
    private static List<String> titles(java.util.Collection<AlbumInfo> rows, boolean artist) {
        List<String> out = new ArrayList<String>();
        for (AlbumInfo row : rows) {
            out.add(artist ? row.artist + ":" + row.count : row.title);
        }
        return out;
    }

    @Test
    public void pagesGroupsAndFilters() {
        assertEquals(3, MusicLibrary.getSongCount());
        // With 3 songs, the first query yields the first two titles in alphabetical order, and the
        // next one the remaining title.
        assertEquals(Arrays.asList("Amber", "Blue Train"), titles(MusicLibrary.query(new MusicQuery(true, 2, 1, 2)), false));
        assertEquals(Arrays.asList("Coda"), titles(MusicLibrary.query(new MusicQuery(true, 2, 2, 2)), false));
        // Grouping by artist gives Ann with 2 songs and Bo with 1.
        assertEquals(Arrays.asList("Ann:2", "Bo:1"), titles(MusicLibrary.query(new MusicQuery(true, 50, 1, 0)), true));
        assertEquals(Arrays.asList("Amber", "Blue Train"), titles(MusicLibrary.query(new MusicQuery(true, 50, 1, 0, "Ann", true)), false));
        MusicQuery byIds = new MusicQuery(true, 50, 1, 2);
        // The id filter is a comma-separated list of quoted ids. Results still come back sorted by
        // title, not in list order.
        byIds.filter = "'3','1'";
        byIds.filterEnabled = true;
        assertEquals(Arrays.asList("Blue Train", "Coda"), titles(MusicLibrary.query(byIds), false));
        assertEquals(Arrays.asList("Coda"), titles(MusicLibrary.querySongsByIds(Arrays.asList("3")), false));
    }

    @Test
    public void songsKnowTheirFolder() {
        for (AlbumInfo song : MusicLibrary.queryFolders(new FolderQuery(true, 0, 1))) {
            CategoryItem item = (CategoryItem) song;
            // The fixture files each song under Music/<genre>, so the folder name equals the genre
            // and the folder id ends with that path.
            assertEquals(song.genre, item.folderName);
            assertTrue(item.folderId.endsWith("/Music/" + song.genre));
        }
    }

    @Test
    public void theSpeakerFetchesSongsFromThePhone() throws Exception {
        AlbumInfo song = MusicLibrary.querySongsByIds(Arrays.asList("1")).iterator().next();
        assertEquals("http://127.0.0.1:" + PhoneFileServer.port + "/audio-item-1", song.playUri);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, fetch(song.playUri, null, 200));
        // The Range end is inclusive: bytes=2-4 gives the bytes at offsets 2, 3 and 4, which are
        // {3, 4, 5}, with status 206.
        assertArrayEquals(new byte[]{3, 4, 5}, fetch(song.playUri, "bytes=2-4", 206));
        fetch("http://127.0.0.1:" + PhoneFileServer.port + "/audio-item-99", null, 404);
        // Asking for a real song file by its path gives 404; songs are served only by their
        // /audio-item-<id> address.
        fetch("http://127.0.0.1:" + PhoneFileServer.port + tmp.getRoot().getAbsolutePath() + "/Music/Rock/Amber.mp3", null, 404);
    }

    @Test
    public void coversAreServedOnceLookedUp() throws Exception {
        AlbumInfo song = MusicLibrary.querySongsByIds(Arrays.asList("3")).iterator().next();
        File cover = PhoneMusic.addCover(tmp.newFolder("Covers"), song.albumId, new byte[]{7, 7, 7});
        // Before the lookup the cover's path gives 404; getCachedArtUrl makes that same path
        // servable.
        fetch("http://127.0.0.1:" + PhoneFileServer.port + cover.getAbsolutePath(), null, 404);
        String url = MusicHelper.getCachedArtUrl(song);
        assertEquals("http://127.0.0.1:" + PhoneFileServer.port + cover.getAbsolutePath(), url);
        assertArrayEquals(new byte[]{7, 7, 7}, fetch(url, null, 200));
    }

    /**
     * Sends an optional Range header and asserts the status. For statuses of 400 and above it
     * returns null without reading, because getInputStream throws on error responses.
     */
    private static byte[] fetch(String url, String range, int status) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        assertEquals(status, connection.getResponseCode());
        if (status >= 400) {
            return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void theSpeakerFetchesTheEndOfASong() throws Exception {
        AlbumInfo song = MusicLibrary.querySongsByIds(Arrays.asList("1")).iterator().next();
        // A suffix range asks for the last 3 bytes of the 8-byte file, which are {6, 7, 8}.
        assertArrayEquals(new byte[]{6, 7, 8}, fetch(song.playUri, "bytes=-3", 206));
        // Offset 8 is past the last byte (offset 7), so the range cannot be satisfied and gives
        // 416.
        fetch(song.playUri, "bytes=8-", 416);
    }
}
