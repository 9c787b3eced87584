/*
 * Shows a media server's browse results, with folders and playable items in separate row layouts.
 * Entries come from the ArrayAdapter list. getItemViewType sorts each entry into the container or
 * content type, so the list only recycles a view into rows of the same kind, and getView
 * dispatches to the matching builder. Content rows load a cover through Glide and get an accent
 * title when their first non-blank resource URI equals the current device's playing URI.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfo;
import com.galsaza.model.MediaEntry;

import java.util.List;

import org.c.a.b.DlnaObjects;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.item.Item;

public class MediaDetailAdapter extends ArrayAdapter<MediaEntry> {

    /**
     * The ordinals serve as view type numbers, 0 for containers and 1 for content, and the number
     * of values is the view type count.
     */
    private enum ItemType {
        TYPE_CONTAINER,
        TYPE_CONTENT
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        MediaEntry entry = getItem(position);
        return
        (entry.isContainer()) ?
                ItemType.TYPE_CONTAINER.ordinal() :
                ItemType.TYPE_CONTENT.ordinal()
        ;
    }

    /**
     * The resource id goes to ArrayAdapter; getView below ignores it and inflates its own layouts.
     */
    public MediaDetailAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaEntry entry = getItem(position);
        ItemType type = ItemType.values()[getItemViewType(position)];
        switch (type) {
            case TYPE_CONTAINER:
                return getContainerView(entry, position, convertView, parent);
            default:
            // Any entry that is not a container falls through to the content layout.
            case TYPE_CONTENT:
                return getContentView(entry, position, convertView, parent);
        }
    }

    public View getContainerView(MediaEntry entry, int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder = null;
        if (convertView == null) {
            // The container layout holds only a title, so the holder's icon and subtitle stay
            // null; for containers, bindText touches only the title.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_media_server_detail_container, null);
            holder = new DetailViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.vsong_name);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        holder.titleView.setTextColor(ThemeColors.pressedText);
        bindText(entry, holder);
        return convertView;
    }

    public View getContentView(MediaEntry entry, int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_media_server_detail_cxt, null);
            holder = new DetailViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.vsong_img);
            holder.titleView = (TextView) convertView.findViewById(R.id.vsong_name);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.vsong_singername);
            convertView.setTag(holder);
        } else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        boolean nowPlaying = isNowPlaying(entry);
        // The colour is set on every bind, so a recycled row loses the highlight of the entry it
        // showed before.
        if (nowPlaying) {
            holder.titleView.setTextColor(ThemeColors.activeAccent);
        } else {
            holder.titleView.setTextColor(ThemeColors.pressedText);
        }
        bindText(entry, holder);
        return convertView;
    }

    private void bindText(MediaEntry entry, DetailViewHolder holder) {
        if (entry.isContainer()) {
            holder.titleView.setText(entry.getContainer().getTitle());
        } else {
            holder.titleView.setText(entry.getItem().getTitle());
            holder.subtitleView.setText(entry.getItem().getCreator());
            // Covers are requested at the px60 size in both dimensions, with global_images shown
            // while loading and on failure, source data cached on disk and the result decoded as a
            // bitmap.
            int dimen = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.px60);
            ImageLoadConfig.OverrideSize os = new ImageLoadConfig.OverrideSize(dimen, dimen);
            ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setSize(os)
                    .build();
            GlideMgtUtil.loadStringRes(getContext(), holder.iconView, DlnaObjects.coverUri(entry.getItem()), loadConfig, null);
        }
    }

    /**
     * Example: an item whose resources are "" and "u1" yields "u1", and it counts as playing only
     * when the current device's URI is also "u1". No current device, no item, no non-blank
     * resource or no current URI each give false.
     */
    private boolean isNowPlaying(MediaEntry entry) {
        DeviceInfo c = WAApplication.instance.currentDevice;
        if (c != null) {
            String currentUri = c.playStatus.getUri();
            Item i = entry.getItem();
            if (i != null) {
                List<Res> resAr = i.getResources();
                // first non-blank resource URI of the item
                String resUri = null;
                for (Res res: resAr) {
                    String value = res.getValue();
                    if (value != null && value.trim().length() != 0) {
                        resUri = value;
                        break;
                    }
                }
                if (resUri != null && currentUri != null) {
                    if (resUri.length() > 0 && resUri.equals(currentUri)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private class DetailViewHolder {
        ImageView iconView;
        TextView titleView, subtitleView;
    }
}
