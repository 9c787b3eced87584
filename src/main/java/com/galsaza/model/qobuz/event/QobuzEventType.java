package com.galsaza.model.qobuz.event;

/** What a FilterEvent tells the Qobuz pages. */
public enum QobuzEventType {
    Type_Login_Status,
    Type_MainPage_Filter_Genres,
    Type_Favorites_Filter_Genres,
    Type_Purchases_Filter_Genres,
    Type_Add_Albums,
    Type_Delete_Albums,
    Type_Delete_Artist,
    Type_Delete_Playlist,
    Type_Edit_Playlist_Name
}

