/*
 * Binds a list of MusicCategory entries to rows of item_menu_music_creative, each showing a tinted
 * icon, the category name and a formatted song count. getView reuses recycled rows through a
 * ViewHolder stored as the view's tag, then rebinds text colour, icon and texts from
 * categories.get(i) on every call. The constructor keeps the list by reference, so later changes
 * to it, including changes made through getCategories, show up in later getView calls.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.MusicCategory;

import java.util.List;

import app.core.AppFlags;
import app.core.ThemeColors;
import com.skin.StringResources;

public class MusicCategoryAdapter extends BaseAdapter {
    List<MusicCategory> categories;
    Context context;

    public MusicCategoryAdapter(Context context, List<MusicCategory> categories) {
        this.context = context;
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the MusicCategory; code that needs the entry
        // reads getCategories().get(i).
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means no recycled row is available, so the layout is inflated once and its
        // child views are cached in a ViewHolder; later calls reuse that holder instead of
        // searching the view tree again.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_menu_music_creative, null);
            holder.imgIcon = (ImageView) view.findViewById(R.id.vicon);
            holder.tvTitle = (TextView) view.findViewById(R.id.vtitle);
            holder.tvCount = (TextView) view.findViewById(R.id.vsongs);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Text sizes are set only in large-text mode, while the title colour is applied in both
        // branches.
        if (AppFlags.largeTextMode) {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_bigger));
            holder.tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_15));
            holder.tvTitle.setTextColor(ThemeColors.selectedText);
        } else {
            holder.tvTitle.setTextColor(ThemeColors.selectedText);
        }

        MusicCategory category = categories.get(i);
        Drawable drawable = context.getResources().getDrawable(category.iconRes);
        drawable = StringResources.wrapDrawable(drawable);
        DrawableCompat.setTintList(drawable, StringResources.createTintList(ThemeColors.lightText, ThemeColors.lightText));
        if (drawable != null)
            holder.imgIcon.setImageDrawable(drawable);
        holder.tvTitle.setText(category.name);
        // Counts of 0 or 1 use my_music_account_shou and larger counts use my_music_account_shous;
        // the count is passed as a String argument, so 7 is formatted as "7".
        if (category.songCount <= 1) {
            holder.tvCount.setText(String.format(context.getString(R.string.my_music_account_shou), "" + category.songCount));
        } else {
            holder.tvCount.setText(String.format(context.getString(R.string.my_music_account_shous), "" + category.songCount));
        }

        return view;
    }

    public List<MusicCategory> getCategories() {
        return categories;
    }

    class ViewHolder {
        public ImageView imgIcon;
        public TextView tvTitle;
        public TextView tvCount;
    }
}
