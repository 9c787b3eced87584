package com.galsaza.model;

/** A Qobuz track as a song of the speaker's queue or a preset's list. */
public class DidlItem extends AlbumInfo {
}
