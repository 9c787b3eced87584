/*
 * Checks MusicFolderDao's folder list alongside PlaylistDao's tracks: folders are renamed through
 * both DAOs, removed through MusicFolderDao only, and PlaylistDao must then see the change.
 */
package com.galsaza.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsaza.model.AlbumInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The user's playlists as the playlist pages keep them: newest first, the favourites and TuneIn
 * lists never shown among them, renamed, deleted with their songs.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicFolderDaoTest {

    /**
     * playUri ends in the title's length, so "Open Highway" gets audio-item-12.
     */
    private static AlbumInfo song(String title) {
        AlbumInfo song = new AlbumInfo();
        song.title = title;
        song.artist = "Ann";
        song.creator = "Ann";
        song.playUri = "http://127.0.0.1:9876/audio-item-" + title.length();
        return song;
    }

    @Test
    public void createRenameAndDelete() {
        MusicFolderDao folders = new MusicFolderDao();
        PlaylistDao songs = new PlaylistDao();
        folders.addFolder("Road");
        folders.addFolder("Calm");
        folders.addFolder("@Favorite5_@_2_@_0Default");
        // Newest first, and the favourites folder name added third is left out of the list.
        assertEquals(Arrays.asList("Calm", "Road"), folders.listFolders());
        assertTrue(folders.folderExists("Road"));

        songs.addToFolder(song("Open Highway"), "Road");
        folders.renameFolder("Road", "Trip");
        songs.renameFolder("Road", "Trip");
        assertFalse(folders.folderExists("Road"));
        // Before the rename the order was Calm, Road; after it Trip comes first, ahead of Calm.
        assertEquals(Arrays.asList("Trip", "Calm"), folders.listFolders());
        assertEquals("Open Highway", songs.getTracksInFolder("Trip").get(0).title);

        // Only MusicFolderDao calls remove Trip, yet PlaylistDao then counts no tracks in it, so
        // the song goes with the folder.
        folders.removeAlbumInfo("Trip");
        folders.removeFolder("Trip");
        assertEquals(Arrays.asList("Calm"), folders.listFolders());
        assertEquals(0, songs.countTracksInFolder("Trip"));
    }
}
