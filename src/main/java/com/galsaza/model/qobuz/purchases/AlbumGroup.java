package com.galsaza.model.qobuz.purchases;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** A page of the user's purchases (albums or tracks). */
public class AlbumGroup extends QobuzItem {
    public int total = 0;
    public List<QobuzItem> items = new ArrayList<QobuzItem>();
}

