/*
 * Checks that a song passed in under ADD_TO_PLAYLIST ends up in the playlist the user taps. setUp
 * starts a StandInCloud whose "/tidal" path is served by a shared TidalHandler, writes its URL to
 * the tidal.api.base system property, and registers user u7 as the current account for
 * "speaker-1". The test seeds a playlist in the handler, then uses idleUntil to drain the main
 * looper until the HTTP results appear in the list. It reads the handler's playlist contents back
 * to check the outcome. tearDown stops the server and clears the property, so a later test never
 * sees this server's URL.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.galsaza.Creative.R;
import com.galsaza.api.tidal.AccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.tidal.ItemInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.cloud.StandInCloud;
import standin.cloud.TidalHandler;

/**
 * Adding a TIDAL track to one of the user's playlists: the page a song's "add to playlist"
 * option opens lists the user's own playlists from the TIDAL stand-in; the one tapped gets the track.
 */
@RunWith(RobolectricTestRunner.class)
public class TabTidalMgtActivityTest {

    /**
     * The server that answers the page's requests. It is started fresh for each test.
     */
    private StandInCloud cloud;
    /**
     * The handler mounted at "/tidal". The test seeds playlists in it directly and reads back what
     * the page's requests changed.
     */
    private TidalHandler tidal;

    @Before
    public void setUp() throws Exception {
        tidal = new TidalHandler();
        cloud = new StandInCloud().with("/tidal", tidal).start();
        // The property is set after start, once the server can give its URL.
        System.setProperty("tidal.api.base", cloud.url("/tidal"));
        ItemInfo account = new ItemInfo();
        account.setUserId("u7");
        account.setSession("s-u7");
        account.countryCode = "GB";
        // The account's user id "u7" matches the owner that the test gives its playlist, so the
        // page lists that playlist as the user's own.
        AccountManager.getInstance().setCurrentUser("speaker-1", account);
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("tidal.api.base");
    }

    /**
     * Polls for at most 10 seconds. Each pass runs every task queued on the main looper, then
     * checks the condition, then sleeps 50 ms so background work such as HTTP replies can post
     * more tasks. Returning false on timeout lets assertTrue fail instead of the test hanging.
     */
    private static boolean idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void tappedPlaylistGetsTheTrack() throws Exception {
        // The playlist "pl-mine" starts with the single track 301.
        tidal.addUserPlaylist("u7", "pl-mine", "Mine", 301);
        AlbumInfo song = new AlbumInfo();
        song.id = "305";
        song.title = "Undertow";
        song.sourceType = "Tidal";
        // The song's id "305" travels to the page as a serialized extra on the launch intent.
        Intent intent = new Intent(WAApplication.instance, TabTidalMgtActivity.class).putExtra("ADD_TO_PLAYLIST", song);
        ActivityController<TabTidalMgtActivity> controller = Robolectric.buildActivity(TabTidalMgtActivity.class, intent).setup();
        final TabTidalMgtActivity page = controller.get();
        final ListView playlists = page.findViewById(R.id.vlist);
        // Exactly one row is expected: the one playlist seeded above.
        assertTrue(idleUntil(() -> playlists.getAdapter() != null && playlists.getAdapter().getCount() == 1));

        // Position 0 is that single playlist. No view is passed, because only the list's
        // item-click listener is needed.
        playlists.performItemClick(null, 0, 0);
        assertTrue(idleUntil(() -> tidal.playlistTracks("pl-mine").size() == 2));
        // The new track 305 is expected ahead of the existing 301, so the order of this list
        // matters.
        assertEquals(Arrays.asList(305L, 301L), tidal.playlistTracks("pl-mine"));
        // After the add succeeds the page closes itself, and the toast below confirms that
        // outcome.
        assertTrue(idleUntil(() -> page.isFinishing()));
        assertEquals(page.getString(R.string.tidal_Added_successfully), ShadowToast.getTextOfLatestToast());
    }
}
