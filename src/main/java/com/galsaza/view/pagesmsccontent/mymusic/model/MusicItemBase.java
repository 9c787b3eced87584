package com.galsaza.view.pagesmsccontent.mymusic.model;

import java.io.Serializable;

/**
 * What the music lists sort and index a track by: its sort name and key (pinyin for Chinese
 * titles) and the letter of the A-Z sidebar it falls under.
 */
public class MusicItemBase implements Serializable {

    private String sortName = "";
    private String sortKey = "";
    private String sortLetter = "";
    private String indexLetter = "";
    private String artistName = "";
    private String albumName = "";

    public String getSortName() {
        return sortName;
    }

    public void setSortName(String sortName) {
        this.sortName = sortName;
    }

    public void setSortTitle(String title) {
        setSortName(title);
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSortLetter() {
        return sortLetter;
    }

    public void setSortLetter(String sortLetter) {
        this.sortLetter = sortLetter;
    }

    public String getIndexLetter() {
        return indexLetter;
    }

    public void setIndexLetter(String indexLetter) {
        this.indexLetter = indexLetter;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
}
