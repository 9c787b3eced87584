/*
 * Exercises TuneInApi against a StandInCloud serving a TuneInHandler, with the TuneIn base set to
 * its /tunein address. Result takes both section and item callbacks, and await idles the main
 * looper until a section, an album or an error arrives. The tests browse the root and then the
 * Music section, search for jazz and resolve one station to its stream, and request a page the
 * directory refuses.
 */
package com.galsaza.api.tunein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsaza.model.AlbumInfo;
import com.galsaza.tunein.browse.ItemType;
import com.galsaza.tunein.browse.MoreClickListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.StandInCloud;
import standin.cloud.TuneInHandler;

/**
 * The TuneIn jobs' requests and answers (browse, search, a station's stream) against the cloud
 * stand-in's TuneIn directory; the answers arrive on the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TuneInApiTest {

    private StandInCloud cloud;

    /**
     * One object serves both listeners, and the section and item error callbacks write the same
     * error field.
     */
    static class Result extends TuneInApi.ItemListener implements TuneInApi.SectionListener {
        ItemType section;
        AlbumInfo album;
        String link;
        Throwable error;

        @Override
        public void onSectionLoaded(String url, ItemType section) {
            this.section = section;
        }

        @Override
        public void onSectionError(Throwable error) {
            this.error = error;
        }

        @Override
        public void onItemResolved(String link, AlbumInfo album) {
            this.link = link;
            this.album = album;
        }

        @Override
        public void onItemError(Throwable error) {
            this.error = error;
        }

        Result await() throws InterruptedException {
            // Runs up to 200 rounds of a 25 ms sleep followed by a looper idle, about 5 s in all.
            // It asserts nothing, so a missing answer shows as a null field in the test's checks.
            for (int i = 0; i < 200 && section == null && album == null && error == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void startCloud() throws Exception {
        cloud = new StandInCloud().with("/tunein", new TuneInHandler()).start();
        System.setProperty("tunein.api.base", cloud.url("/tunein"));
    }

    @After
    public void stopCloud() {
        cloud.stop();
        System.clearProperty("tunein.api.base");
    }

    private static List<String> titles(List<ItemType> items) {
        List<String> t = new ArrayList<String>();
        for (ItemType item : items) {
            t.add(item.title);
        }
        return t;
    }

    /** Browse: the root's sections are links; a section's page holds its links and its stations. */
    @Test
    public void browseRootThenASection() throws Exception {
        Result root = new Result();
        TuneInApi.fetchSection(MoreClickListener.ROOT_URL, root);
        root.await();
        assertNull(root.error);
        // The root holds 7 sections, and its second, Music, has type "link"; its url is fetched
        // next as a section of its own.
        assertEquals(7, root.section.children.size());
        ItemType music = root.section.children.get(1);
        assertEquals("Music", music.title);
        assertEquals("link", music.type);

        Result page = new Result();
        TuneInApi.fetchSection(music.url, page);
        page.await();
        assertEquals("Music", page.section.title);
        assertEquals("Jazz", page.section.children.get(0).title);
        ItemType stations = page.section.children.get(2);
        // The third child has no type and carries children of its own: it groups the section's
        // stations, each of type "audio".
        assertNull(stations.type);
        assertEquals("audio", stations.children.get(0).type);
        assertEquals("Smooth Jazz 24", stations.children.get(0).title);
    }

    /** Search: matching stations, and a station resolves to its stream, ready for the queue. */
    @Test
    public void searchFindsStationsThatResolveToTheirStream() throws Exception {
        Result found = new Result();
        // The search URL is SEARCH_URL followed by the query, then the partnerId parameter with
        // PARTNER_ID; results come back as a section, like browse pages.
        TuneInApi.fetchSection(MoreClickListener.SEARCH_URL + "jazz&partnerId=" + MoreClickListener.PARTNER_ID, found);
        found.await();
        assertEquals(3, found.section.children.size());
        assertTrue(titles(found.section.children).contains("Bebop Nights"));

        ItemType station = found.section.children.get(1);
        Result tuned = new Result();
        // Resolving the second result yields the stream link and an AlbumInfo whose playUri is
        // that same link, the form the queue plays.
        TuneInApi.resolveItem(station, tuned);
        tuned.await();
        assertNotNull(tuned.album);
        assertEquals(cloud.url("/tunein") + "/stream/s202.mp3", tuned.link);
        assertEquals(tuned.link, tuned.album.playUri);
        assertEquals("Blue Note Lounge", tuned.album.title);
        assertEquals("Classic jazz", tuned.album.artist);
    }

    /** A page TuneIn refuses reaches the page as an error. */
    @Test
    public void refusedPageIsAnError() throws Exception {
        Result missing = new Result();
        // The directory doesn't know this Browse id, so the error callback fires and no section is
        // set.
        TuneInApi.fetchSection("/Browse.ashx?render=json&id=nowhere", missing);
        missing.await();
        assertNotNull(missing.error);
        assertNull(missing.section);
    }
}
