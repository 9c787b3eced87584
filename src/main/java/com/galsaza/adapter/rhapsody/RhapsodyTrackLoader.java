package com.galsaza.adapter.rhapsody;

import com.galsaza.model.rhapsody.CatalogItem;

import java.util.List;

/** What the Napster track lists hand their page when a track's options button is tapped. */
public class RhapsodyTrackLoader {

    /** The tapped track's position in the list and the list's tracks. */
    public interface TrackLoadCallback {
        default void onItemOptions(int position, List<CatalogItem> tracks) {
            onTracksLoaded(position, tracks);
        }

        default void onTracksLoaded(int position, List<CatalogItem> tracks) {
            onTrackLoaded(position, tracks);
        }

        default void onTrackLoaded(int position, List<CatalogItem> tracks) {
        }
    }
}
