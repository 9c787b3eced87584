package com.galsaza.adapter.rhapsody;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
    String imageUrl(Playlist item) {
        return fragment == null ? null : PlaylistListAdapter.playlistImage(item);
    }

    /** The first playlist of a section carries the section's letter. */
    @Override
    void bind(LinearLayout cell, int position, Playlist item) {
        String section = item.getSection();
        if (section != null && (position == 0 || !section.equals(items.get(position - 1).getSection()))) {
            TextView line = (TextView) ((LinearLayout) cell.getChildAt(1)).getChildAt(1);
            line.setText(section);
            line.setVisibility(View.VISIBLE);
        }
    }
}
