/*
 * Binds search results of one kind at a time to list rows, choosing among three layouts by the
 * adapter-wide viewType. Type 0 shows RawAnchorItem entries with a track count and a latest-title
 * line, and type 1 shows XmlyAnchor entries with a description and avatar. Type 2 shows RawTrack
 * entries with nickname, creation time, duration, a more icon and a now-playing highlight. The
 * caller sets the list, the viewType and the more-icon flag. The viewType must match the class of
 * the entries, because each binding branch casts every entry to its own type. getView picks the
 * layout, reuses or builds a ViewHolder, fills it from the cast entry and rewires the click
 * listeners with the current position.
 */
package com.galsaza.xmly.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.skin.StringResources;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.adapter.WABaseAdapter;
import com.galsaza.model.PlayStatus;
import com.galsaza.model.ximalaya.util.RawAnchorItem;
import com.galsaza.model.ximalaya.util.RawTrack;
import com.galsaza.model.ximalaya.util.XimalayaBase;
import com.galsaza.model.ximalaya.util.XimalayaUtils;
import com.galsaza.model.ximalaya.util.XmlyAnchor;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends WABaseAdapter {
    /**
     * Package-visible and replaced wholesale by setItems; a null list yields zero rows.
     */
    List<XimalayaBase> items = new ArrayList<>();
    private Context context;
    /**
     * Applies to every row at once; getItemViewType and the binding branch in getView both switch
     * on it.
     */
    private int viewType = 0;
    /**
     * When true, track rows keep the space of their more icon but hide it as INVISIBLE.
     */
    private boolean moreHidden = false;

    /**
     * Both patterns are read once in the constructor: albumDetailsFormat takes a track count and
     * then a title, and createAtFormat takes one truncated date string.
     */
    final String albumDetailsFormat;
    final String createAtFormat;

    public SearchResultAdapter(Context context) {
        this.context = context;
        albumDetailsFormat = context.getResources().getString(R.string.xmly_album_details);
        createAtFormat = context.getResources().getString(R.string.xmly_track_create_at);
    }

    public List<XimalayaBase> getItems() {
        return items;
    }

    public void setItems(List<XimalayaBase> items) {
        this.items = items;
    }

    public void setViewType(int type) {
        viewType = type;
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
    public int getItemViewType(int position) {
        // Every position gets the same type because it comes from viewType alone; 0, 1 and 2 map
        // to themselves and any other value gives -1.
        int type = -1;
        if (viewType == 0) {
            type = 0;
        } else if (viewType == 1) {
            type = 1;
        } else if (viewType == 2) {
            type = 2;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Three types let the list keep a separate recycle pool per layout, so a convertView
        // handed back for type n was inflated from layout n and its tag holds the matching
        // ViewHolder.
        return 3;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Each case inflates its own layout on first use. The track layout also caches the
        // nickname and duration views, and it finds its more icon under vxmly_more rather than
        // vmore.
        switch (getItemViewType(position)) {
            case 0:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_xmly_searchpage_album, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
                    holder.title = (TextView) convertView.findViewById(R.id.vtitle);
                    holder.moreIcon = (ImageView) convertView.findViewById(R.id.vmore);
                    holder.details = (TextView) convertView.findViewById(R.id.vdetails);
                    holder.posTag = convertView.findViewById(R.id.vpos_tag);
                    holder.rootView = convertView;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                // The row index is written onto the vpos_tag view on every bind, since a recycled
                // row moves to a new position.
                holder.posTag.setTag(position);
                break;
            case 1:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_xmly_searchpage_zhubo, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
                    holder.title = (TextView) convertView.findViewById(R.id.vtitle);
                    holder.moreIcon = (ImageView) convertView.findViewById(R.id.vmore);
                    holder.details = (TextView) convertView.findViewById(R.id.vdetails);
                    holder.posTag = convertView.findViewById(R.id.vpos_tag);
                    holder.rootView = convertView;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.posTag.setTag(position);
                break;
            case 2:
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_xmly_searchpage_track, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
                    holder.title = (TextView) convertView.findViewById(R.id.vtitle);
                    holder.details = (TextView) convertView.findViewById(R.id.vdetails);
                    holder.nickname = (TextView) convertView.findViewById(R.id.vxmly_nickname);
                    holder.duration = (TextView) convertView.findViewById(R.id.vxmly_duration);
                    holder.moreIcon = (ImageView) convertView.findViewById(R.id.vxmly_more);
                    holder.posTag = convertView.findViewById(R.id.vpos_tag);
                    holder.rootView = convertView;
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.posTag.setTag(position);
                break;
        }

        XimalayaBase item = items.get(position);
        // The branch is chosen by viewType, the same value that picked the layout above, so the
        // holder's fields match the cast item type.
        if (viewType == 0) {
            RawAnchorItem anchorItem = ((RawAnchorItem) item);

            holder.title.setText(anchorItem.title);
            holder.title.setTextColor(ThemeColors.pressedText);

            // Falls back to the truncated intro when the truncated latest-track title is empty or
            // only whitespace. A latest title of "  ", for example, makes the row show the intro,
            // and the chosen text fills the pattern after the track count.
            String latestTrackTitle = XimalayaUtils.truncateTitle(anchorItem.latestTrackTitle);
            if (latestTrackTitle.trim().length() == 0) {
                latestTrackTitle = XimalayaUtils.truncateTitle(anchorItem.intro);
            }

            holder.details.setText(String.format(albumDetailsFormat, anchorItem.trackCount, latestTrackTitle));
            // Each image branch builds the same config: memory cache on, bitmap decode,
            // global_images as placeholder and error image, and the source cached on disk. Nothing
            // loads while the inherited pause flag is set.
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
                        anchorItem.coverUrl,
                        config,
                        null);
            }
        } else if (viewType == 1) {
            // Anchor rows show the description unchanged and load the avatar URL into the icon.
            XmlyAnchor anchorItem = ((XmlyAnchor) item);
            holder.title.setText(anchorItem.title);
            holder.title.setTextColor(ThemeColors.pressedText);
            holder.details.setText(anchorItem.description);
            if (!isImageLoadingPaused()) {
                String url = anchorItem.coverUrl;
                url = anchorItem.avatarUrl;
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false)
                        .setAsBitmap(true)
                        .setPlaceHolderResId(R.drawable.global_images)
                        .setErrorResId(R.drawable.global_images)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .build();

                GlideMgtUtil.loadStringRes(context,
                        holder.icon,
                        url,
                        config,
                        null);
            }
        } else if (viewType == 2) {
            RawTrack trackItem = ((RawTrack) item);
            // The more icon is made visible and re-tinted here, and its final visibility is then
            // set from moreHidden below, so that flag decides on every bind.
            holder.moreIcon.setVisibility(View.VISIBLE);
            Drawable drawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_search_more));
            android.support.v4.graphics.drawable.DrawableCompat.setTintList(drawable, StringResources.tintColors(ThemeColors.pressedText, ThemeColors.inactiveGray));
            holder.moreIcon.setBackground(drawable);

            holder.title.setText(trackItem.title);
            // The nickname gets a literal "by " prefix, and the duration is formatted by
            // XimalayaUtils.formatDuration.
            holder.nickname.setText("by " + trackItem.nickname);
            holder.details.setText(String.format(createAtFormat, XimalayaUtils.truncateName(trackItem.createdAt)));
            holder.duration.setText(XimalayaUtils.formatDuration(trackItem.duration));

            // Click handlers capture the bound position and are replaced on each bind, so a
            // recycled row reports its current index.
            final View moreIcon = holder.moreIcon;
            moreIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position, items);
                    }
                }
            });
            moreIcon.setVisibility(moreHidden ? View.INVISIBLE : View.VISIBLE);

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
                        trackItem.coverUrl,
                        config,
                        null);
            }

            // Highlight the track that is currently playing.
            if (WAApplication.instance.currentDevice != null) {
                // Here the device's album is compared with the track's albumTitle and its artist
                // with the nickname; only a match on all three plus the title turns the title
                // activeAccent.
                PlayStatus playStatus = WAApplication.instance.currentDevice.playStatus;
                if (playStatus.albumInfo.title.equals(trackItem.title)
                        && playStatus.albumInfo.album.equals(trackItem.albumTitle)
                        && playStatus.albumInfo.artist.equals(trackItem.nickname)) {
                    holder.title.setTextColor(ThemeColors.activeAccent);
                } else {
                    holder.title.setTextColor(ThemeColors.pressedText);
                }
            }
        }

        // The whole-row listener passes getItems(), which returns the same list field the row was
        // read from.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(position, getItems());
                }
            }
        });
        return convertView;
    }

    /**
     * One holder type serves all three layouts; nickname and duration stay null outside the track
     * layout.
     */
    static class ViewHolder {
        View rootView;
        ImageView icon;
        ImageView moreIcon;
        TextView title;
        TextView details;
        View posTag;
        // for audio
        TextView nickname;
        TextView duration;

    }

    /**
     * Read during each track-row bind, so a change shows once rows are bound again.
     */
    public void setMoreHidden(boolean hidden) {
        moreHidden = hidden;
    }

    /**
     * Both start null, and the click handlers skip the call until a listener is set.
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
        void onItemClick(int position, List<XimalayaBase> items);
    }

    public interface OnMoreClickListener {
        void onMoreClick(int position, List<XimalayaBase> items);
    }
}
