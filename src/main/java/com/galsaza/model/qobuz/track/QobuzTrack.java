package com.galsaza.model.qobuz.track;

import com.galsaza.model.qobuz.params.TrackParams;

/** A track row of search, favourites and purchases. */
public class QobuzTrack extends TrackParams {
}

