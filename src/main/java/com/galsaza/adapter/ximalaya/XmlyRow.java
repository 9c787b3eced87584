/*
 * Holds the views of one inflated row so that adapters bind it without repeated lookups: of reuses
 * the holder stored in a recycled view's tag or inflates a new row, bind fills the texts and sets
 * whether the more button shows, and loadCover fetches the cover through the Glide helper.
 */
package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;

import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.Creative.R;

/**
 * The row the Ximalaya list adapters share (item_xmly_anchor_detail): a cover, a title and two
 * lines of detail. The title carries the row's position as its tag, so a page can find the row's
 * cover by position (PullRefreshFragment.findImageViewByTag).
 */
class XmlyRow {
    final View root;
    final ImageView icon;
    final TextView title;
    final TextView detail;
    final TextView detail2;
    final Button more;

    private XmlyRow(View root) {
        this.root = root;
        icon = (ImageView) root.findViewById(R.id.vicon);
        title = (TextView) root.findViewById(R.id.vtitle);
        detail = (TextView) root.findViewById(R.id.vnum);
        detail2 = (TextView) root.findViewById(R.id.vupdtime);
        more = (Button) root.findViewById(R.id.vmore);
        title.setTextColor(ThemeColors.pressedText);
        detail.setTextColor(ThemeColors.inactiveGray);
        detail2.setTextColor(ThemeColors.inactiveGray);
        // Storing the holder in the root's tag is what lets of recover it from a recycled
        // convertView.
        root.setTag(this);
    }

    static XmlyRow of(Context context, View convertView) {
        if (convertView != null) {
            // Assumes that every convertView was created by this class; a view carrying any other
            // tag would fail the cast.
            return (XmlyRow) convertView.getTag();
        }
        // Inflated without a parent, so the layout parameters declared on the layout's root are
        // not applied.
        return new XmlyRow(LayoutInflater.from(context).inflate(R.layout.item_xmly_anchor_detail, null));
    }

    XmlyRow bind(int position, String titleText, String detailText, String detail2Text, boolean showMore) {
        title.setTag(position);
        title.setText(titleText);
        detail.setText(detailText);
        detail2.setText(detail2Text);
        more.setVisibility(showMore ? View.VISIBLE : View.GONE);
        return this;
    }

    void loadCover(Context context, String url, int placeholder, boolean paused) {
        // While paused, nothing is requested and the icon keeps the image it already held, which
        // on a recycled row is the previous item's cover.
        if (paused) {
            return;
        }
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(placeholder)
                .setErrorResId(placeholder)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
        GlideMgtUtil.loadStringRes(context, icon, url, config, null);
    }
}
