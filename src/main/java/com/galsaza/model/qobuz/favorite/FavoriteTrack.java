package com.galsaza.model.qobuz.favorite;

import com.galsaza.model.qobuz.track.QobuzTrack;

/** A track of the user's favourites. */
public class FavoriteTrack extends QobuzTrack {
}

