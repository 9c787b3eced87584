package com.galsaza.model;

/**
 * A track of a service that keeps likes: its id there and whether it is liked ("1") or not ("0").
 */
public class LikeableSongInfo extends AlbumInfo {
    public String likeStatus = "";
}
