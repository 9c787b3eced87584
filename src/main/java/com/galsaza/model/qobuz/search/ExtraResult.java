package com.galsaza.model.qobuz.search;

import com.galsaza.model.qobuz.QobuzItem;

import java.util.ArrayList;
import java.util.List;

/** The search answer's other section (focus articles), which the page does not show. */
public class ExtraResult extends QobuzItem {
    public int total = 0;
    public List<QobuzItem> items = new ArrayList<QobuzItem>();
}

