/*
 * Checks SearchHistoryDao: entries are listed per type, newest date first, a keyword saved again
 * keeps one entry with the new date, and entries can be removed by type or one at a time.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galsaza.model.PopupEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search history as the app's database keeps it. */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryDaoTest {

    private static PopupEvent ev(String key, String type, long date) {
        PopupEvent e = new PopupEvent();
        e.keyword = key;
        e.type = type;
        e.date = date;
        return e;
    }

    @Test
    public void newestSearchComesFirstAndRepeatsMoveUpWithoutDuplicates() {
        SearchHistoryDao dao = new SearchHistoryDao();
        dao.save(ev("adele", "song", 999));
        dao.save(ev("bach", "song", 1000));
        dao.save(ev("coldplay", "album", 2000));
        // adele again with date 1500 puts the song list at adele (1500) then bach (1000), with the
        // entry dated 999 gone rather than listed twice.
        dao.save(ev("adele", "song", 1500));

        List<PopupEvent> songs = dao.listByType("song");
        assertEquals(2, songs.size());
        assertEquals("adele", songs.get(0).keyword);
        assertEquals(1500, songs.get(0).date);
        assertEquals("bach", songs.get(1).keyword);

        dao.removeByType("song");
        assertEquals(0, dao.listByType("song").size());
        // Removing the song type leaves coldplay's album entry.
        assertEquals(1, dao.listByType("album").size());
        dao.remove(ev("coldplay", "album", 0));
        assertFalse(dao.exists(ev("coldplay", "album", 0)));
    }
}
