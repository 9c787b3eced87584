/*
 * Lists music menu items by title in the song list row layout and ticks the selected ones.
 */
package com.galsaza.creative.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.galsaza.Creative.R;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;
import com.galsaza.view.alarm.model.MusicMenuItem;

import java.util.List;

public class SongListAdapter extends SimpleListAdapter<MusicMenuItem> {
    public SongListAdapter(Context context, List<MusicMenuItem> list) {
        super(context, R.layout.soundspa_song_list_item, list);
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, MusicMenuItem item) {
        if (item != null) {
            // An item whose title is null or empty never shows the tick, even when selected,
            // because TextUtils.isEmpty treats both cases alike.
            boolean enabled = item.isSelected() && !TextUtils.isEmpty(item.getTitle());
            holder.setText(R.id.tv_song_name_soundspa_song_item, item.getTitle())
                    .setVisible(R.id.iv_song_selected_soundspa_song_item, enabled);
        }
    }
}
