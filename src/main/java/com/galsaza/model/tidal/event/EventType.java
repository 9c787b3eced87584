package com.galsaza.model.tidal.event;

/** What a LoginStatusEvent tells: the sign-in changed, or one of My Music's lists did. */
public enum EventType {
    Type_Tidal_Login_Status,
    Type_My_Music_Playlists,
    Type_My_Music_Album,
    Type_My_Music_Artist,
    Type_My_Music_Tracks
}
