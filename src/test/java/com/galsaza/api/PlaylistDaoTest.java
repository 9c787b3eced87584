/*
 * Checks PlaylistDao's favourites and folders: a favourite is stored, read back with its fields
 * and removed without touching a station saved with addTuneInStation, removal tells apart two
 * songs that differ only in artist, and a renamed folder keeps its tracks.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.AlbumInfo;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favourites and the user's folders as the app's database keeps them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistDaoTest {

    /**
     * Fills every field read back later; creator and artist start equal so a test can change
     * artist alone.
     */
    private static AlbumInfo track(String title, String artist) {
        AlbumInfo a = new AlbumInfo();
        a.title = title;
        a.creator = artist;
        a.artist = artist;
        a.album = "Album";
        a.playUri = "http://radio.example/" + title;
        a.duration = 200;
        a.songId = 42;
        a.sourceType = "TuneIn";
        return a;
    }

    @Test
    public void favouriteIsKeptReadBackAndRemoved() {
        PlaylistDao dao = new PlaylistDao();
        AlbumInfo song = track("Hello", "Adele");
        assertFalse(dao.isFavorite(song));
        dao.addFavorite(song);
        dao.addTuneInStation(track("Jazz FM", "Radio"));
        assertTrue(dao.isFavorite(song));
        // A favourite is not counted as a station, though both tracks carry the same sourceType.
        assertFalse(dao.isTuneInStation(song));

        // Favourites are read as the tracks of this folder name; the station sits under another
        // folder, counted below.
        List<AlbumInfo> favourites = dao.getTracksInFolder("@Favorite5_@_2_@_0Default");
        assertEquals(1, favourites.size());
        AlbumInfo back = favourites.get(0);
        assertEquals("Hello", back.title);
        assertEquals("http://radio.example/Hello", back.playUri);
        assertEquals(200, back.duration);
        assertEquals(42, back.songId);

        dao.removeFavorite(song);
        assertFalse(dao.isFavorite(song));
        // The station added earlier is still there after the favourite is removed.
        assertEquals(1, dao.countTracksInFolder("@TuneInStation5_@_2_@_0Default"));
    }

    @Test
    public void removingAFavouriteKeepsTheSameTitleByAnotherArtist() {
        PlaylistDao dao = new PlaylistDao();
        AlbumInfo song = track("Hello", "Adele");
        // Same title and creator, different artist only, so removeFavorite must match on artist to
        // keep this one.
        AlbumInfo other = track("Hello", "Adele");
        other.artist = "Lionel Richie";
        dao.addFavorite(song);
        dao.addFavorite(other);

        dao.removeFavorite(song);
        assertFalse(dao.isFavorite(song));
        assertTrue(dao.isFavorite(other));
    }

    @Test
    public void renamedFolderTakesItsTracks() {
        PlaylistDao dao = new PlaylistDao();
        dao.addToFolder(track("One", "A"), "Road");
        dao.addToFolder(track("Two", "B"), "Road");
        dao.renameFolder("Road", "Trip");
        // Nothing stays under the old name; both tracks move.
        assertEquals(0, dao.countTracksInFolder("Road"));
        assertEquals(2, dao.getTracksInFolder("Trip").size());
    }
}
