/*
 * Posted by LeftMenuFragment.onSupportMenuEvent. When run, it rebuilds the menu rows with
 * buildMenuItems and gives them to the fragment's adapter, which redraws the list.
 */
package com.galsaza.view.pagesmsccontent;

import java.util.List;

final class RefreshMenuRunnable implements Runnable {

    private final LeftMenuFragment fragment;

    private RefreshMenuRunnable(LeftMenuFragment fragment) {
        this.fragment = fragment;
    }

    public static Runnable create(LeftMenuFragment fragment) {
        return new RefreshMenuRunnable(fragment);
    }

    @Override
    public void run() {
        List<LeftMenuFragment.MenuItem> items = fragment.buildMenuItems();
        fragment.adapter.setItems(items);
    }
}
