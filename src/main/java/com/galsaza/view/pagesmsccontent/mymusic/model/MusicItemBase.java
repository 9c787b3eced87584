package com.galsaza.view.pagesmsccontent.mymusic.model;

import java.io.Serializable;

/**
 * What the music lists sort and index a track by: its sort key (the title, artist or album it is
 * listed under; the pages set it under several names) and the letter of the A-Z sidebar it falls
 * under (sort letter, also set as the index letter).
 */
public class MusicItemBase implements Serializable {

    private String sortKey = "";
    private String sortLetter = "";

    public void setSortName(String sortName) {
        setSortKey(sortName);
    }

    public void setSortTitle(String title) {
        setSortKey(title);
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

    public void setIndexLetter(String indexLetter) {
        setSortLetter(indexLetter);
    }
}
