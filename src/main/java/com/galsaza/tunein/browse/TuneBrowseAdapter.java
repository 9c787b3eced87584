/*
 * Fills a list of browse entries. Each row shows a title, a cover and, for entries of type audio,
 * a more button that reports the clicked position and the whole list to a MoreClickListener. The
 * view type decides the cover source: TYPE_MAIN rows use a fixed set of bundled icons chosen by
 * position, and other types load the entry's imageUrl through GlideMgtUtil. Rows are recycled
 * through a ViewHolder stored as the view's tag.
 */
package com.galsaza.tunein.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

import app.core.AppConfig;
import app.core.AppFlags;
import app.core.ThemeColors;

import java.util.List;

public class TuneBrowseAdapter
        extends BaseAdapter {
    Context context;
    List<ItemType> items;
    MoreClickListener moreListener;
    /**
     * Filled only by setViewType(TYPE_MAIN) and read only for TYPE_MAIN rows.
     */
    int[] imageResIds = null;
    ViewType viewType = ViewType.TYPE_LINKS;
    private boolean moreHidden = false;

    public TuneBrowseAdapter(Context context) {
        this.context = context;
    }

    public List<ItemType> getItems() {
        return this.items;
    }

    /**
     * Keeps the caller's list itself and redraws. A null list shows no rows, since getCount
     * returns 0.
     */
    public void setItems(List<ItemType> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    /**
     * Returns the position boxed as an Integer, not the entry; the entry is
     * getItems().get(position).
     */
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final ImageView cover;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_tune_browse, null);
            holder.cover = ((ImageView) convertView.findViewById(R.id.bar_cover));
            holder.title = ((TextView) convertView.findViewById(R.id.bar_title));
            holder.moreIcon = ((ImageView) convertView.findViewById(R.id.vmore));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ItemType item = this.items.get(position);
        holder.title.setText(item.title);
        convertView.setBackgroundColor(ThemeColors.contentBackground);
        holder.title.setTextColor(ThemeColors.pressedText);
        // A null or non-"audio" type hides the icon with INVISIBLE, not GONE, so every row
        // keeps the same layout.
        if ((item.type == null) || (!item.type.equals("audio"))) {
            holder.moreIcon.setVisibility(View.INVISIBLE);
        } else {
            Drawable moreDrawable = StringResources.wrapDrawable(this.context.getResources().getDrawable(R.drawable.select_icon_msc_preset));
            DrawableCompat.setTintList(moreDrawable, StringResources.createColorStateList(ThemeColors.pressedText, ThemeColors.inactiveGray));
            if (moreDrawable != null) {
                holder.moreIcon.setImageDrawable(moreDrawable);
            }
            // Either the global hideMoreButton setting or setMoreHidden(true) hides the button.
            if ((AppConfig.hideMoreButton) || (this.moreHidden)) {
                holder.moreIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.moreIcon.setVisibility(View.VISIBLE);
            }
            // The listener captures this binding's position. Because convertView is reused, the
            // listener is replaced on every bind of an audio row, so a click reports the current
            // row.
            holder.moreIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (TuneBrowseAdapter.this.moreListener != null) {
                        TuneBrowseAdapter.this.moreListener.onMoreClick(position, TuneBrowseAdapter.this.getItems());
                    }
                }
            });
            // Highlights the row whose trimmed title equals the current device's album title. With
            // no current device, the color set earlier stays.
            if (WAApplication.instance.currentDevice != null) {
                if (WAApplication.instance.currentDevice.status.getAlbumInfo().getTitle().trim().equals(item.title.trim())) {
                    holder.title.setTextColor(ThemeColors.activeAccent);
                } else {
                    holder.title.setTextColor(ThemeColors.pressedText);
                }
            }
        }
        // Runs after the type branch for every row. In accent style, the title color becomes
        // accentPrimary whatever the highlight above chose, and the icon gets the accent tint.
        if (AppFlags.accentStyle) {
            Drawable moreDrawable = StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_msc_preset));
            DrawableCompat.setTintList(moreDrawable, StringResources.createColorStateList(ThemeColors.activeAccent, ThemeColors.inactiveGray));
            holder.moreIcon.setImageDrawable(moreDrawable);
            holder.title.setTextColor(ThemeColors.accentPrimary);
        } else {
            Drawable moreDrawable = StringResources.wrapDrawable(this.context.getResources().getDrawable(R.drawable.select_icon_msc_preset));
            DrawableCompat.setTintList(moreDrawable, StringResources.createColorStateList(ThemeColors.pressedText, ThemeColors.inactiveGray));
            if (moreDrawable != null) {
                holder.moreIcon.setImageDrawable(moreDrawable);
            }
        }
        holder.cover.setVisibility(View.VISIBLE);
        // Tags the cover with the entry it is now bound to. The image load callbacks compare this
        // tag by identity and drop their result once the recycled view shows another entry, so a
        // late image never lands on the wrong row.
        holder.cover.setTag(R.id.bar_cover, item);
        if (this.viewType == ViewType.TYPE_MAIN) {
            if (this.imageResIds != null) {
                // Seven icons cover positions 0 to 6. For example, position 3 shows
                // icon_tunein_02_04, and position 7 or later falls back to global_images.
                if (position < this.imageResIds.length) {
                    holder.cover.setImageResource(this.imageResIds[position]);
                } else {
                    holder.cover.setImageResource(R.drawable.global_images);
                }
            } else {
                holder.cover.setImageResource(R.drawable.global_images);
            }
        } else {
            cover = holder.cover;
            ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
            cover.setVisibility(View.VISIBLE);
            GlideMgtUtil.loadBitmap(this.context.getApplicationContext(), item.imageUrl, loadConfig, new BitmapLoadingListener() {
                public void onError() {
                    Log.i("picpicpic", "onError " + item.title);
                    if (cover.getTag(R.id.bar_cover) != item) {
                        return;
                    }
                    cover.setImageResource(R.drawable.global_images);
                }

                public void onSuccess(Bitmap bitmap) {
                    Log.i("picpicpic", "onsuccess " + item.title);
                    if (cover.getTag(R.id.bar_cover) != item) {
                        return;
                    }
                    cover.setImageBitmap(bitmap);
                }
            });
        }
        return convertView;
    }

    public void setMoreClickListener(MoreClickListener listener) {
        this.moreListener = listener;
    }

    /**
     * Only TYPE_MAIN installs the icon array; other types leave imageResIds as it was, and only
     * TYPE_MAIN rows read it.
     */
    public void setViewType(ViewType viewType) {
        this.viewType = viewType;
        if (viewType == ViewType.TYPE_MAIN) {
            this.imageResIds = new int[]{R.drawable.icon_tunein_02, R.drawable.icon_tunein_02_02, R.drawable.icon_tunein_02_03, R.drawable.icon_tunein_02_04, R.drawable.icon_tunein_02_05, R.drawable.icon_tunein_02_06, R.drawable.icon_tunein_02_07};
        }
    }

    public void setMoreHidden(boolean hidden) {
        this.moreHidden = hidden;
    }

    public static abstract interface MoreClickListener {
        public abstract void onMoreClick(int position, List<ItemType> items);
    }

    /**
     * Only TYPE_MAIN is told apart in getView; TYPE_LINKS, the default, and TYPE_TUNE_SEARCH both
     * load covers from imageUrl.
     */
    public static enum ViewType {
        TYPE_MAIN, TYPE_LINKS, TYPE_TUNE_SEARCH;
    }

    class ViewHolder {
        ImageView cover;
        TextView title;
        ImageView moreIcon;

        ViewHolder() {
        }
    }
}
