package com.galsaza.adapter.tidal;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galsaza.model.tidal.MusicItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows (or grid cells) of a TIDAL list of tracks, albums, artists or playlists: cover, title,
 * a second line (artist / album) and, for track rows, a "more" button. At most {@code limit}
 * items show (all when negative).
 */
public abstract class TidalItemAdapter extends BaseAdapter {

    protected final Context context;
    protected List<MusicItem> items = new ArrayList<MusicItem>();
    protected int limit = -1;
    protected boolean grid = false;
    protected boolean alarmMode = false;
    protected boolean editMode = false;
    protected boolean loading = false;
    protected boolean showCover = true;
    protected boolean showArtist = true;
    protected boolean showAlbum = false;
    protected boolean showMore = true;

    protected TidalItemAdapter(Context context, int limit, boolean grid) {
        this.context = context;
        this.limit = limit;
        this.grid = grid;
    }

    public void setItems(List<MusicItem> items) {
        this.items = items == null ? new ArrayList<MusicItem>() : items;
    }

    public List<MusicItem> getItems() {
        return items;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getCount() {
        int count = items == null ? 0 : items.size();
        return limit >= 0 ? Math.min(limit, count) : count;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Called when a row is tapped. */
    protected abstract void onRowClick(int position);

    /** Called when a row is long-pressed; true when it took the press. */
    protected boolean onRowLongClick(int position) {
        return false;
    }

    /** Called when the row's "more" button is tapped (track rows). */
    protected void onMoreClick(int position) {
    }

    protected String secondLine(MusicItem item) {
        if (showArtist && showAlbum && item.album.length() > 0) {
            return item.artist + " - " + item.album;
        }
        return showAlbum ? item.album : showArtist ? item.artist : "";
    }

    static class Holder {
        ImageView cover;
        TextView title;
        TextView subtitle;
        ImageView more;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = createRow(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        MusicItem item = items.get(position);
        holder.title.setText(item.title);
        holder.subtitle.setText(secondLine(item));
        holder.cover.setVisibility(showCover ? View.VISIBLE : View.GONE);
        if (showCover && item.coverUrl != null && item.coverUrl.length() > 0) {
            Glide.with(context).load(item.coverUrl).into(holder.cover);
        } else {
            Glide.clear(holder.cover);
            holder.cover.setImageDrawable(null);
        }
        holder.more.setVisibility(!grid && showMore && !alarmMode ? View.VISIBLE : View.GONE);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(position);
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(position);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onRowLongClick(position);
            }
        });
        return convertView;
    }

    private View createRow(Holder holder) {
        int pad = dp(8);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(grid ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setGravity(grid ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        holder.cover = new ImageView(context);
        holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.cover.setBackgroundColor(Color.DKGRAY);
        int size = grid ? dp(100) : dp(48);
        row.addView(holder.cover, new LinearLayout.LayoutParams(size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(grid ? 0 : pad, grid ? pad / 2 : 0, 0, 0);
        holder.title = new TextView(context);
        holder.title.setTextColor(Color.WHITE);
        holder.title.setSingleLine(true);
        holder.subtitle = new TextView(context);
        holder.subtitle.setTextColor(Color.LTGRAY);
        holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.subtitle.setSingleLine(true);
        texts.addView(holder.title);
        texts.addView(holder.subtitle);
        row.addView(texts, grid ? new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        holder.more = new ImageView(context);
        holder.more.setImageResource(android.R.drawable.ic_menu_more);
        holder.more.setContentDescription("More");
        row.addView(holder.more, new LinearLayout.LayoutParams(dp(40), dp(40)));
        return row;
    }

    protected int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
