/*
 * Binds rainbow wave motion options into rows of image and title, and marks the chosen one by
 * setting the selected state on both its indicator and its title view.
 */
package com.galsaza.creative.adapter;

import android.content.Context;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.MotionItem;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;

import java.util.List;

public class RainbowWaveAdapter extends SimpleListAdapter<MotionItem> {
    public RainbowWaveAdapter(Context context, List<MotionItem> list) {
        super(context, R.layout.item_rainbow_wave_motion, list);
    }
    @Override
    protected void bindViewHolder(ViewHolder holder, MotionItem item) {
        holder.setImageResource(R.id.iv_item_rainbow_motion_content, item.getImageId())
                .setText(R.id.tv_item_rainbow_motion_title, item.getTitle());
        // Set from the item on every bind, to true or false, so a row never keeps a mark from an
        // earlier bind.
        holder.getView(R.id.iv_item_rainbow_motion_selected).setSelected(item.isSelected());
        holder.getView(R.id.tv_item_rainbow_motion_title).setSelected(item.isSelected());
    }
}
