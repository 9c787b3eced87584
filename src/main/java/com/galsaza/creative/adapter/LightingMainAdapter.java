/*
 * Binds lighting entries into rows that show a pattern image, a name, a current-choice marker and
 * a delete checkbox. In select mode the marker is hidden, and each checkbox toggles its item's
 * delete flag through LightingDeleteToggleListener.
 */
package com.galsaza.creative.adapter;

import android.content.Context;
import android.view.View;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;
import com.galsaza.view.devsetting.creative.lighting.MotionLightingFragment;

import java.util.List;

public class LightingMainAdapter extends SimpleListAdapter<LightingItem> {
    boolean selectMode = false;

    public LightingMainAdapter(Context context, List<LightingItem> list) {
        super(context, R.layout.lighting_main_item, list);
    }

    /**
     * Only stores the flag; unlike ColorPaletteAdapter, it does not call notifyDataSetChanged, so
     * callers must refresh the list for rows to reflect it.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    public boolean getSelectMode() {
        return selectMode;
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, LightingItem item) {
        if (item != null) {
            // The current-choice marker and the highlighted title appear only outside select mode.
            boolean selected = item.isSelected() && !selectMode;
            // Patterns are 1-based; clamp the index into the image table
            int index = Math.max(Math.min(item.getPattern() - 1, MotionLightingFragment.drawableIds.length - 1), 0);
            holder.setImageResource(R.id.iv_lighting_main_item_content, MotionLightingFragment.drawableIds[index])
                    .setText(R.id.tv_lighting_main_item_title, item.getName())
                    .setVisible(R.id.iv_lighting_main_item_next, selected)
                    .setVisible(R.id.iv_lighting_main_item_select, selectMode)
                    .setImageResource(R.id.iv_lighting_main_item_next, R.drawable.global_choice_an)
            ;
            holder.getView(R.id.tv_lighting_main_item_title).setSelected(selected);
            View view = holder.getView(R.id.iv_lighting_main_item_select);
            // Restores the checkbox from the item on every bind.
            view.setSelected(item.isDeleteSelected());
            view.setOnClickListener(LightingDeleteToggleListener.create(item, view));
        }
    }
}
