/*
 * Exercises RhapsodyApi against a StandInCloud that serves a NapsterHandler holding two tracks of
 * one album. Speaker-1 has a saved AccountStatus that carries the handler's token. Each test
 * starts a request, and waitFor idles the main looper until the callback writes the first slot of
 * a shared array; the assertions then read what was written. The tests load an album with its
 * tracks, add a library track and read it back through the cache, and check that a mismatched
 * token raises a signed-out login event on MusicCacheManager.
 */
package com.galsaza.api.rhapsody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.api.rhapsody.callback.DataLoadCallback;
import com.galsaza.api.rhapsody.callback.KeyedItemCallback;
import com.galsaza.model.message.login.EventType;
import com.galsaza.model.message.login.LoginStatusEvent;
import com.galsaza.model.music.cache.MusicCacheManager;
import com.galsaza.model.rhapsody.AccountStatus;
import com.galsaza.model.rhapsody.AlbumItem;
import com.galsaza.model.rhapsody.CatalogItem;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.cloud.NapsterHandler;
import standin.cloud.StandInCloud;

/** The Napster catalog and the user's library as the Napster pages use them, against a stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class RhapsodyApiTest {

    private StandInCloud cloud;
    private NapsterHandler napster;

    @Before
    public void start() throws Exception {
        // Both tracks go on Alb.1 in this order, so the album request answers with two tracks and
        // "Second" at index 1.
        napster = new NapsterHandler();
        napster.track("Tra.1", "First", "Alb.1", "Album One");
        napster.track("Tra.2", "Second", "Alb.1", "Album One");
        cloud = new StandInCloud().with("/napster", napster).start();
        // System properties are global to the JVM, so stop clears this one and no later test can
        // reach a stopped cloud through it; the base adds /v1 to the handler's path.
        System.setProperty("napster.api.base", cloud.url("/napster") + "/v1");
        // The account for speaker-1 gets the handler's token as it is now, and status.data keeps
        // that value even if napster.token is reassigned later, which the signed-out test relies
        // on.
        AccountStatus status = new AccountStatus();
        status.msg = "Auto_Define";
        status.data = napster.token;
        AccountManager.getInstance().save(status, "speaker-1");
    }

    @After
    public void stop() {
        cloud.stop();
        System.clearProperty("napster.api.base");
    }

    /**
     * Runs up to 500 rounds of idling the main looper and sleeping 10 ms, and stops early once
     * box[0] is set. It asserts nothing, so a missing answer shows up as a null or wrong value in
     * the caller's checks.
     */
    private static void waitFor(Object[] box) throws InterruptedException {
        for (int i = 0; i < 500 && box[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void albumLoadsWithItsTracks() throws Exception {
        final Object[] box = new Object[2];
        RhapsodyApi.loadAlbum("Alb.1", new KeyedItemCallback<AlbumItem, String>() {
            @Override
            public void onSuccess(AlbumItem album, String key) {
                // The key is stored before the album because waitFor watches only box[0], so
                // box[1] is filled by the time the wait ends.
                box[1] = key;
                box[0] = album;
            }

            @Override
            public void onFailure(Throwable error, String key) {
                box[0] = error;
            }
        });
        waitFor(box);
        // If onFailure ran, box[0] holds a Throwable and this cast throws, failing the test.
        AlbumItem album = (AlbumItem) box[0];
        assertEquals("Alb.1", box[1]);
        assertEquals("Album One", album.title);
        assertEquals(2, album.tracks.size());
        assertEquals("Second", album.tracks.get(1).name);
        assertEquals("Alb.1", album.tracks.get(1).album.id);
    }

    @Test
    public void trackAddedToLibraryShowsInTheCachedLibrary() throws Exception {
        final Object[] added = new Object[1];
        RhapsodyApi.addTrackToLibrary("speaker-1", "Tra.2", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                added[0] = statusCode;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                added[0] = error;
            }
        });
        waitFor(added);
        // statusCode is boxed into added[0], so it compares equal to the Integer 200.
        assertEquals(200, added[0]);
        // The add alone puts nothing in the cache read with these arguments; only the load below
        // fills it.
        assertNull(RhapsodyApi.getLibraryTracks("speaker-1", 999, 0));

        final Object[] loaded = new Object[1];
        RhapsodyApi.loadLibraryTracks("speaker-1", 999, 0, new DataLoadCallback<CatalogItem>() {
            @Override
            public void onSuccess(List<CatalogItem> items) {
                loaded[0] = items;
            }

            @Override
            public void onFailure(Throwable error) {
                loaded[0] = error;
            }
        });
        waitFor(loaded);
        List<CatalogItem> cached = RhapsodyApi.getLibraryTracks("speaker-1", 999, 0);
        assertNotNull(cached);
        // Only Tra.2 was added, so the library holds one of the handler's two tracks.
        assertEquals(1, cached.size());
        assertEquals("Tra.2", cached.get(0).id);
    }

    /** A token the service no longer takes: the read fails and the observing pages hear the account signed out. */
    @Test
    public void libraryOfAnotherTokenIsRefusedAndSignsTheAccountOut() throws Exception {
        // The account saved in start still holds the previous token, so the handler and the
        // account now disagree.
        napster.token = "other";
        final Object[] heard = new Object[1];
        java.util.Observer pages = new java.util.Observer() {
            @Override
            public void update(java.util.Observable o, Object event) {
                heard[0] = event;
            }
        };
        MusicCacheManager.getInstance().addObserver(pages);
        final Object[] loaded = new Object[1];
        // Only onFailure is overridden, so if the read succeeded, loaded[0] stays null and the
        // instanceof check below fails once the wait runs out.
        RhapsodyApi.loadLibraryTracks("speaker-1", 999, 0, new DataLoadCallback<CatalogItem>() {
            @Override
            public void onFailure(Throwable error) {
                loaded[0] = error;
            }
        });
        waitFor(loaded);
        // The observer is removed before any assertion, so a failing check can't leave it
        // registered on the MusicCacheManager singleton for later tests.
        MusicCacheManager.getInstance().deleteObserver(pages);
        assertTrue(loaded[0] instanceof Throwable);
        LoginStatusEvent event = (LoginStatusEvent) heard[0];
        assertEquals(EventType.Type_Napster_Login_Status, event.getType());
        assertFalse(event.getStatus().loggedIn);
    }
}
