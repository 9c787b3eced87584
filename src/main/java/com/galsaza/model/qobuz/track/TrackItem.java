package com.galsaza.model.qobuz.track;

import com.galsaza.model.qobuz.params.TrackParams;

/** A track of a playlist (playlist/get). */
public class TrackItem extends TrackParams {
}

