package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.MenuItem;

/** The rows of Napster's My Music menu: their titles. */
public class MenuAdapter extends ItemAdapter<MenuItem> {

    public MenuAdapter() {
        super(null);
    }

    @Override
    String title(MenuItem item) {
        return item.title;
    }
}
