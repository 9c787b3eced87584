package com.galsaza.view.pagesmsccontent;

/**
 * A content page that follows the stores it observes: onDataRefresh reloads what it shows, and
 * isActive tells whether it is in a state to do so.
 */
public abstract class ObservingFragment extends ContextFragment {

    public abstract boolean isActive();

    public abstract void onDataRefresh();
}
