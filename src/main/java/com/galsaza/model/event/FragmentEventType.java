package com.galsaza.model.event;

/**
 * What happened, in a {@link FragmentEvent} sent to the observing fragments.
 */
public enum FragmentEventType {
    /** The fragment was hidden (another page covers it). */
    TYPE_FRAGMENT_HIDE,
    TYPE_PLAYQUEUE_CHANGED,
    TYPE_LOC_MUSIC_BARS,
    TYPE_CT_TMPTY_CHANGED,
    TYPE_MDS_CHANGED,
    TYPE_IHEARTRDIO_CHANGED,
    TYPE_SUPPORT_MENU
}
