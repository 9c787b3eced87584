package com.galsaza.model.qobuz.artist;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** artist/get: the artist, its biography and a page of its albums. */
public class Artist extends QobuzItem {
    public String artistId = "";
    public String biographyText = "";
    public String albumCount = "0";
    public List<QobuzItem> albums = new ArrayList<QobuzItem>();
}

