/*
 * Binds a list of tracks to rows of the item_xmly_anchor_detail layout, showing each row's title,
 * play count, creation time and cover image. A track's title is tinted when it matches the current
 * device's playing track. The caller supplies the list through setItems and the two callbacks
 * through their setters. getView reads the list by position on every bind, and a tap on the row or
 * its more button hands that position and the whole list to the matching listener.
 */
package com.galsaza.xmly.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.WABaseAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ximalaya.XimalayaTrack;
import com.galsaza.model.ximalaya.util.XimalayaUtils;

import java.util.ArrayList;
import java.util.List;

public class AnchorDetailAdapter extends WABaseAdapter {
    private Context context = null;
    private List<AlbumInfo> items = new ArrayList<>();

    /**
     * Label text read once in the constructor from resources and placed before each row's play
     * count.
     */
    private String playCountFormat = "";
    private String createAtFormat = "";

    /**
     * Both format strings are resolved once here so getView needs no resource lookup per row; the
     * context is kept for inflating rows and loading images.
     */
    public AnchorDetailAdapter(Context context) {
        this.context = context;
        playCountFormat = context.getResources().getString(R.string.txt_xmly_play_count);
        createAtFormat = context.getResources().getString(R.string.xmly_track_create_at);
    }

    /**
     * Keeps the caller's list object itself, so later changes to it appear on the next bind; a
     * null list counts as zero rows.
     */
    public void setItems(List<AlbumInfo> items) {
        this.items = items;
    }

    public List<AlbumInfo> getItems() {
        return items;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AnchorDetailAdapter.ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are found once and cached in a ViewHolder on the tag; otherwise that cached
        // holder is reused.
        if (convertView == null) {
            holder = new AnchorDetailAdapter.ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_xmly_anchor_detail, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
            holder.title = (TextView) convertView.findViewById(R.id.vtitle);
            holder.playCount = (TextView) convertView.findViewById(R.id.vnum);
            holder.updateTime = (TextView) convertView.findViewById(R.id.vupdtime);
            holder.moreButton = (Button) convertView.findViewById(R.id.vmore);
            holder.rootView = convertView;
            convertView.setTag(holder);
        } else {
            holder = (AnchorDetailAdapter.ViewHolder) convertView.getTag();
        }

        // Each entry is read as a XimalayaTrack, so an entry of any other AlbumInfo type makes
        // this cast throw ClassCastException.
        XimalayaTrack trackItem = ((XimalayaTrack) items.get(position));
        holder.moreButton.setVisibility(View.VISIBLE);
        // The more-button icon is rebuilt on every bind and tinted with a color list made from
        // pressedText and inactiveGray, so its states follow the theme colors.
        Drawable drawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_search_more));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.tintColors(ThemeColors.pressedText, ThemeColors.inactiveGray));
        holder.moreButton.setBackground(drawable);

        holder.title.setText(trackItem.title);
        // Joins label and count with one space: a label L and a count of 1200 give "L 1200".
        holder.playCount.setText(playCountFormat + " " + trackItem.playCount);
        holder.updateTime.setText(String.format(createAtFormat, XimalayaUtils.truncateName(trackItem.createdAt)));

        // Listeners are set again on every bind because a recycled row now shows a different
        // position; the callback receives the final position captured here.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(position, items);
                }
            }
        });

        // No cover loads while the inherited image-loading pause is on; otherwise global_images
        // serves as placeholder and error image and the source is cached on disk.
        if (!isImageLoadingPaused()) {
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(R.drawable.global_images)
                    .setErrorResId(R.drawable.global_images)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .build();
            GlideMgtUtil.loadStringRes(context,
                    holder.icon,
                    trackItem.albumArtUrl,
                    config,
                    null);
        }

        // Highlight the track that is currently playing.
        if (WAApplication.instance.currentDevice != null) {
            // A track counts as playing only when title, album and artist all equal those in
            // playStatus.albumInfo; the title then takes activeAccent, otherwise pressedText.
            PlayStatus playStatus = WAApplication.instance.currentDevice.playStatus;
            if (playStatus.albumInfo.title.equals(trackItem.title)
                    && playStatus.albumInfo.album.equals(trackItem.album)
                    && playStatus.albumInfo.artist.equals(trackItem.artist)) {
                holder.title.setTextColor(ThemeColors.activeAccent);
            } else {
                holder.title.setTextColor(ThemeColors.pressedText);
            }
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, items);
                }
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views so a recycled row needs no further findViewById calls.
     */
    static class ViewHolder {
        public View rootView = null;
        public Button moreButton = null;

        public ImageView icon = null;
        public TextView title = null;
        public TextView playCount = null;
        public TextView updateTime = null;
    }

    /**
     * Both listeners start null, and taps are ignored until the matching setter is called.
     */
    OnItemClickListener itemClickListener;
    OnMoreClickListener moreClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        moreClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> items);
    }

    public interface OnMoreClickListener {
        void onMoreClick(int position, List<AlbumInfo> items);
    }
}
