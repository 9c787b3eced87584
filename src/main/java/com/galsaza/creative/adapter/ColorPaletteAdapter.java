/*
 * Binds colour palette items into rows and switches them between a normal mode, which shows the
 * title, and a select mode, which shows a checkbox image per row. Each bind attaches fresh
 * listeners tied to that row's item. Toggling the checkbox changes the item itself. Tapping the
 * colours or the enter arrow reports the item through the shared listener field.
 */
package com.galsaza.creative.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.ColorPaletteItem;
import com.galsaza.view.alarm.adapter.SimpleListAdapter;
import com.galsaza.view.alarm.adapter.ViewHolder;
import com.galsaza.view.custom_view.ColorLayout;

import java.util.List;

public class ColorPaletteAdapter extends SimpleListAdapter<ColorPaletteItem> {
    boolean selectMode = false;

    /**
     * Package-visible so ColorChangeListener and ColorEnterListener can read it when clicked; may
     * be null.
     */
    ColorSelectListener listener;

    public ColorPaletteAdapter(Context context, List<ColorPaletteItem> list) {
        super(context, R.layout.color_palette_item, list);
    }

    @Override
    protected void bindViewHolder(ViewHolder holder, ColorPaletteItem item) {
        if (item != null) {
            holder.setText(R.id.tv_color_palette_item_title, item.getTitle());

            ImageView imageView = (ImageView) holder.getView(R.id.iv_color_palette_item_selected);
            TextView textView = (TextView) holder.getView(R.id.tv_color_palette_item_title);

            imageView.setVisibility(selectMode ? View.VISIBLE : View.GONE);
            // INVISIBLE rather than GONE keeps the title's space reserved, so switching modes does
            // not shift the row layout.
            textView.setVisibility(selectMode ? View.INVISIBLE : View.VISIBLE);

            if (selectMode) {
                imageView.setImageResource(item.isSelected() ? R.drawable.devicemanage_color_020 : R.drawable.devicemanage_color_021);
            }

            imageView.setOnClickListener(ColorToggleListener.create(item, imageView));

            ColorLayout layout = (ColorLayout) holder.getView(R.id.cl_color_palette_item_colors);
            // The item holds a single colour value, wrapped here in a one-element array for
            // setColors.
            layout.setColors(new int[]{item.getColors()});

            holder.getView(R.id.iv_color_pattle_item_enter).setOnClickListener(ColorEnterListener.create(this, item));
            layout.setOnClickListener(ColorChangeListener.create(this, item));
        }
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        // Rebinding every row applies the new visibility and checkbox icons.
        notifyDataSetChanged();
    }

    public void setListener(ColorSelectListener listener) {
        this.listener = listener;
    }

    public interface ColorSelectListener {
        void onColorSelected(ColorPaletteItem item);
    }
}
