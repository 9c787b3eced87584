/*
 * Runs in Robolectric against a StandInSpeaker started for each test. setUp puts two songs into
 * PhoneMusic, points the speaker search at the speaker's host and makes the first device found
 * current. The test queues the library query's results through PlaybackService, then polls the
 * speaker's getPlayerStatus HTTP command until it reports a uri. The uri and Title in that reply
 * are hex-encoded UTF-8, decoded by unhex, and the decoded uri is fetched so its bytes can be
 * compared with the second song's content. tearDown undoes setUp in reverse order.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.store.CurrentDeviceStore;
import com.galsaza.service.DeviceManager2;
import com.galsaza.service.PlaybackService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.music.library.MusicLibrary;
import org.music.library.MusicQuery;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.support.c.a.b.e.PlaylistHeader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.speaker.StandInSpeaker;

/**
 * The phone's songs played on a speaker: the list goes to the speaker with each song's address on
 * the phone's own file server, and the song the speaker plays is fetched from there.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneSongsOnSpeakerTest {

    /**
     * A fresh folder for each test holds the song files, so nothing from one run is left for the
     * next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StandInSpeaker kitchen;
    private String host;

    @Before
    public void setUp() throws Exception {
        PhoneMusic.install();
        // The two songs get contents of different lengths (2 and 3 bytes), so fetching the wrong
        // song fails the byte comparison at the end.
        PhoneMusic.add(tmp.newFolder("Music"), 1, "Amber", "Ann", "Trains", "Rock", new byte[]{1, 2});
        PhoneMusic.add(tmp.getRoot(), 2, "Blue Train", "Ann", "Trains", "Rock", new byte[]{3, 4, 5});
        kitchen = new StandInSpeaker("Kitchen");
        host = kitchen.start();
        // Set before startSearch, and cleared in tearDown after stopSearch.
        System.setProperty("speaker.search.hosts", host);
        DeviceManager2.getInstance().startSearch(RuntimeEnvironment.getApplication());
        // Polls up to 500 times, at least 10 ms apart, so for five seconds or more; if no device
        // appears, get(0) below throws IndexOutOfBoundsException.
        for (int i = 0; i < 500 && DeviceManager2.getInstance().getDevices().isEmpty(); i++) {
            // Robolectric runs tasks posted to the main looper only when the test idles it, so
            // each poll lets queued main-thread work run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        DeviceInfo speaker = DeviceManager2.getInstance().getDevices().get(0);
        CurrentDeviceStore.getInstance().setCurrent(speaker.uuid);
    }

    @After
    public void tearDown() {
        DeviceManager2.getInstance().stopSearch();
        System.clearProperty("speaker.search.hosts");
        kitchen.stop();
    }

    @Test
    public void theSpeakerPlaysThePhonesSong() throws Exception {
        // The copy fixes the order that is queued, so songs.get(1) below names the same entry the
        // speaker was given.
        List<AlbumInfo> songs = new ArrayList<AlbumInfo>(MusicLibrary.query(new MusicQuery(true, 50, 1, 2)));
        PlaylistHeader header = new PlaylistHeader();
        header.listName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        header.sourceName = org.teleal.cling.support.c.a.f.SourceNames.LOCAL_MUSIC;
        header.searchUrl = "";
        header.isRadio = false;
        // Starts at index 1, the second entry, which the assertions expect to be Blue Train.
        PlaybackService.playQueue(header, songs, 1);

        JSONObject status = null;
        // An empty or missing uri means nothing is playing yet; if it never fills, status keeps
        // the last reply and the lines below fail on it.
        for (int i = 0; i < 500; i++) {
            status = new JSONObject(read(new URL("http://" + host + "/httpapi.asp?command=getPlayerStatus")));
            if (status.optString("uri").length() > 0) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String uri = unhex(status.getString("uri"));
        assertEquals(songs.get(1).playUri, uri);
        assertEquals("Blue Train", unhex(status.getString("Title")));
        assertArrayEquals(new byte[]{3, 4, 5}, readBytes(new URL(uri)));
    }

    private static String read(URL url) throws Exception {
        return new String(readBytes(url), "UTF-8");
    }

    /**
     * Reads in 512-byte chunks until read returns -1 at end of stream; with a non-empty buffer
     * read does not return 0, so the loop ends only there.
     */
    private static byte[] readBytes(URL url) throws Exception {
        InputStream in = url.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Each pair of hex digits becomes one byte, and the bytes are decoded as UTF-8: "4865" gives
     * 0x48 and 0x65, which is "He". An odd trailing digit is dropped by the integer division, and
     * a pair that is not hex throws NumberFormatException.
     */
    private static String unhex(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(bytes, "UTF-8");
    }
}
