package com.galsaza.adapter.rhapsody;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.LinearLayout;

import com.galsaza.model.rhapsody.Playlist;

import java.util.List;

/** Napster playlists as rows: picture and name, and the A–Z section letter over the first of each section. */
public class PlaylistAdapter extends ItemAdapter<Playlist> {

    public PlaylistAdapter(Fragment fragment) {
        super(fragment);
    }

    public PlaylistAdapter(Context context, List<Playlist> playlists) {
        super(null);
        setItems(playlists);
    }

    public void setPlaylists(List<Playlist> playlists) {
        setItems(playlists);
    }

    @Override
    String title(Playlist item) {
        return item.name;
    }

    @Override
    String subtitle(Playlist item) {
        return "";
    }

    @Override
    String imageUrl(Playlist item) {
        return fragment == null ? null : PlaylistListAdapter.playlistImage(item);
    }

    @Override
    void bind(LinearLayout cell, int position, Playlist item) {
        String section = item.getSection();
        boolean first = section != null && (position == 0 || !section.equals(items.get(position - 1).getSection()));
        cell.setContentDescription(first ? section : null);
        LinearLayout texts = (LinearLayout) cell.getChildAt(1);
        android.widget.TextView line = (android.widget.TextView) texts.getChildAt(1);
        if (first) {
            line.setText(section);
            line.setVisibility(android.view.View.VISIBLE);
        }
    }
}
