package com.galsaza.adapter.rhapsody;

import android.support.v4.app.Fragment;

import com.galsaza.api.rhapsody.RhapsodyApi;
import com.galsaza.model.rhapsody.Playlist;

/** Napster playlists as rows: picture and name. */
public class PlaylistListAdapter extends ItemAdapter<Playlist> {

    public PlaylistListAdapter(Fragment fragment) {
        super(fragment);
    }

    static String playlistImage(Playlist playlist) {
        return RhapsodyApi.playlistImageBase() + "/playlists/" + playlist.id + "/images/300x300.jpg";
    }

    @Override
    String title(Playlist item) {
        return item.name;
    }

    @Override
    String imageUrl(Playlist item) {
        return playlistImage(item);
    }
}
