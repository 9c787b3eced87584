/*
 * Lists numbered preset slots in item_key_preset_view_new rows, showing the slot number, its
 * display name or an empty marker, and a tinted icon. setItems swaps the list and calls
 * notifyDataSetChanged, so the list view redraws from the new slots. Rows are recycled through a
 * ViewHolder in the view tag, and swiping is turned off for every row.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.swipemenulistview.BaseSwipListAdapter;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.dialog.DisplayTextUtils;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.ArrayList;
import java.util.List;

import app.core.AppConfig;
import app.core.ThemeColors;
import com.skin.StringResources;

public class PresetListAdapter extends BaseSwipListAdapter {
    List<PresetSlot> items = new ArrayList<>();
    Context context;

    /**
     * Icon shown for empty slots; selectedRes is the icon for filled slots when the new preset
     * layout is on.
     */
    private int placeholderRes = R.drawable.devicemanage_devicecontents_001_an_c;
    private int selectedRes = R.drawable.devicemanage_devicecontents_003_an_c;

    public PresetListAdapter(Context context) {
        this.context = context;
    }

    public List<PresetSlot> getItems() {
        return items;
    }

    public void setItems(List<PresetSlot> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder vHolder;

        if (view == null) {
            vHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_key_preset_view_new, null);
            vHolder.imgIcon = (ImageView) view.findViewById(R.id.vpreset_img);
            vHolder.imgIconSecondary = (ImageView) view.findViewById(R.id.vpreset_img1);
            vHolder.tvIndex = (TextView) view.findViewById(R.id.vpreset_index);
            vHolder.tvName = (TextView) view.findViewById(R.id.vpreset_name);
            vHolder.tvNum = (TextView) view.findViewById(R.id.tv_num);
            vHolder.rootView = view;
            view.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) view.getTag();
        }

        PresetSlot item = items.get(i);

        // Slot numbers count from 1, so position 0 shows "1" in both tvNum and tvIndex.
        String strIndex = i + 1 + "";
        vHolder.tvNum.setText((i + 1) + "");
        vHolder.tvIndex.setText(strIndex);
        vHolder.tvIndex.setTextColor(ThemeColors.selectedText);
        vHolder.tvName.setTextColor(ThemeColors.inactiveGray);

        // A slot counts as empty only when name is blank after trimming and url is null or blank. name
        // itself must not be null.
        if (item.name.trim().length() == 0 && (item.url == null || item.url.trim().length() == 0)) {
            vHolder.tvName.setText(WAApplication.instance.getString(R.string.dev_content_empty));
            // This resource is replaced at once by the tinted copy built just below, which is what
            // the row ends up showing.
            vHolder.imgIcon.setImageResource(placeholderRes);
            vHolder.tvNum.setTextColor(ThemeColors.selectedText);
            Drawable drawable = WAApplication.instance.getResources().getDrawable(placeholderRes);
            drawable = StringResources.wrapDrawable(drawable);
            DrawableCompat.setTintList(drawable, StringResources.createTintList(ThemeColors.selectedText, ThemeColors.inactiveGray));
            vHolder.imgIcon.setImageDrawable(drawable);
            vHolder.tvNum.setTextColor(ThemeColors.selectedText);
        } else {
            // Filled slots show their name as converted by DisplayTextUtils. When
            // AppConfig.newPresetLayout is false, neither the icon nor the tvNum colour is set
            // here, so a recycled row keeps what its previous bind left.
            bindDeviceName(item.name, vHolder);
            if (AppConfig.newPresetLayout) {
                Drawable drawable = WAApplication.instance.getResources().getDrawable(selectedRes);
                drawable = StringResources.wrapDrawable(drawable);
                DrawableCompat.setTintList(drawable, StringResources.createTintList(ThemeColors.selectedText, ThemeColors.inactiveGray));
                vHolder.imgIcon.setImageDrawable(drawable);
                // In this case the number takes the content-background colour, while empty slots
                // use the selected-text colour.
                vHolder.tvNum.setTextColor(ThemeColors.contentBackground);
            }
        }

        return view;
    }

    @Override
    public boolean getSwipEnableByPosition(int i) {
        return false;
    }

    private void bindDeviceName(String strName, ViewHolder vHolder) {
        String strDeviceName = DisplayTextUtils.getDisplayText(strName);
        vHolder.tvName.setText(strDeviceName);
    }

    class ViewHolder {
        View rootView;
        ImageView imgIcon;
        ImageView imgIconSecondary;
        TextView tvIndex;
        TextView tvName;
        TextView tvNum;
    }

    /**
     * Receives a position together with the full slot list, so the callee reads the slot itself
     * with items.get(i).
     */
    public interface OnItemSelectListener {
        void onItemSelected(int i, List<PresetSlot> items);
    }
}
