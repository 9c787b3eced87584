package com.galsaza.view.pagesmsccontent;

/**
 * A content page with the song-options sheet that follows the stores it observes: onDataRefresh
 * reloads what it shows, and isActive (from BaseSongOptionsFragment) tells whether it is in a
 * state to do so.
 */
public abstract class ObservingFragment extends BaseSongOptionsFragment {

    public abstract void onDataRefresh();
}
