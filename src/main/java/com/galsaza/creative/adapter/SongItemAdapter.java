/*
 * Lists lighting options by name in the song list row layout, showing the tick image only for
 * options that are enabled.
 */
package com.galsaza.creative.adapter;

import android.content.Context;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.LightingOption;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;

import java.util.List;

public class SongItemAdapter extends SimpleListAdapter<LightingOption> {

    public SongItemAdapter(Context context, List<LightingOption> list) {
        super(context, R.layout.soundspa_song_list_item, list);
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, LightingOption item) {
        // Null entries leave the row unbound.
        if (item != null) {
            // The tick follows isEnabled rather than any selection flag.
            holder.setText(R.id.tv_song_name_soundspa_song_item, item.getName())
                    .setVisible(R.id.iv_song_selected_soundspa_song_item, item.isEnabled());
        }
    }
}
