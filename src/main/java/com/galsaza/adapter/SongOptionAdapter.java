/*
 * Lists song actions as rows of an icon and a title, each built from a SongOption's icon resource,
 * title and enabled flag. Enabled rows show a fully opaque icon and a pressedText title; disabled
 * rows show a half-transparent icon and a gray title. The theme flags then adjust the row: dark
 * mode swaps in a state-tinted icon, and large text, only when dark mode is off, enlarges the
 * title.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.AppFlags;
import app.core.ThemeColors;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.SongOption;

import java.util.ArrayList;
import java.util.List;

public class SongOptionAdapter extends BaseAdapter {

    private Context context = null;
    private List<SongOption> options = new ArrayList<SongOption>();

    public SongOptionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the caller's list; a null list shows no rows, and the list view needs
     * notifyDataSetChanged to redraw.
     */
    public void setOptions(List<SongOption> options) {
        this.options = options;
    }

    public List<SongOption> getOptions() {
        return options;
    }

    @Override
    public int getCount() {
        return options == null ? 0 : options.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        OptionViewHolder holder = null;
        if (convertView == null) {
            holder = new OptionViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_option, null);

            holder.iconView = (ImageView) convertView.findViewById(R.id.vicon);
            holder.titleView = (TextView) convertView.findViewById(R.id.vtitle);
            convertView.setTag(holder);
        } else {
            holder = (OptionViewHolder) convertView.getTag();
        }
        SongOption option = options.get(position);
        // A fresh drawable is loaded on every bind and, when tintIcons is set, tinted with
        // accentPrimary.
        Drawable drawable = WAApplication.instance.getResources().getDrawable(option.iconResId);
        if (AppFlags.tintIcons) {
            drawable = StringResources.tintDrawable(WAApplication.instance, drawable, ThemeColors.accentPrimary);
        }
        // If tinting yields null, the icon the recycled view already showed stays in place.
        if (drawable != null) {
            holder.iconView.setImageDrawable(drawable);
        }
        holder.titleView.setText(option.title);
        // An alpha of 125 out of 255 is about half opacity.
        if (!option.enabled) {
            holder.iconView.getDrawable().setAlpha(125);
            holder.titleView.setTextColor(Color.GRAY);
        } else {
            holder.iconView.getDrawable().setAlpha(255);
            holder.titleView.setTextColor(ThemeColors.pressedText);
        }
        if (AppFlags.darkMode) {
            // In dark mode the icon shown is a new wrapped drawable from the same resource, tinted
            // through a colour state list of pressedText and inactiveGray, replacing the icon set
            // above.
            Drawable wrapped = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(option.iconResId));
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(wrapped, StringResources.colorStateList(ThemeColors.pressedText, ThemeColors.inactiveGray));
            holder.iconView.setImageDrawable(wrapped);
        } else if (AppFlags.largeText) {
            holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_bigger));
        }
        return convertView;
    }

    static class OptionViewHolder {
        private ImageView iconView;
        private TextView titleView;
    }
}
