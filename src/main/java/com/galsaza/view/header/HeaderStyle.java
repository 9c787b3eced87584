package com.galsaza.view.header;

import android.view.View;

/** Colours a page's header bar (the view R.id.vheader). */
public interface HeaderStyle {

    void applyStyle(View headerView);
}
