/*
 * Binds MusicFolder entries to editable rows of item_menu_edit_music, each showing the name, the
 * song count, a tinted edit button and a delete button. Rows are recycled through a ViewHolder
 * kept in the view tag and rebound on every getView call. Taps on the two buttons are forwarded to
 * an optional OnItemActionListener, set through setOnItemActionListener, along with the row
 * position and the adapter's list. With no listener set, the taps do nothing.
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
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.MusicFolder;

import java.util.List;

import app.core.AppFlags;
import app.core.ThemeColors;
import com.skin.StringResources;

public class MusicMenuEditAdapter extends BaseAdapter {
    List<MusicFolder> playlists;
    Context context;
    ListView listView;

    /**
     * Optional callback that may stay null, which is why both click handlers check it before
     * calling.
     */
    OnItemActionListener listener;

    public MusicMenuEditAdapter(Context context, List<MusicFolder> playlists, ListView listView) {
        this.context = context;
        this.playlists = playlists;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return playlists.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the MusicFolder.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_menu_edit_music, null);
            holder.btnDelete = (ImageView) view.findViewById(R.id.vdel);
            holder.tvTitle = (TextView) view.findViewById(R.id.vtitle);
            holder.tvSongs = (TextView) view.findViewById(R.id.vsongs);
            holder.btnEdit = (ImageView) view.findViewById(R.id.vedit);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (AppFlags.largeTextMode) {
            holder.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_bigger));
            holder.tvSongs.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.ts_15));
            holder.tvTitle.setTextColor(ThemeColors.selectedText);
        } else {
            holder.tvTitle.setTextColor(ThemeColors.selectedText);
        }

        MusicFolder playlist = playlists.get(i);
        holder.tvTitle.setText(playlist.name);
        // A count of 0 or 1 picks my_music_account_shou, and 2 or more picks
        // my_music_account_shous, e.g. 12 songs uses the second with "12".
        if (playlist.songCount <= 1) {
            holder.tvSongs.setText(String.format(context.getString(R.string.my_music_account_shou), "" + playlist.songCount));
        } else {
            holder.tvSongs.setText(String.format(context.getString(R.string.my_music_account_shous), "" + playlist.songCount));
        }

        // The edit button's background is rebuilt and tinted from the theme colours on every bind.
        // Its visibility is then forced to VISIBLE, so a recycled row always shows it.
        Drawable drawable = StringResources.wrapDrawable(context.getResources().getDrawable(R.drawable.select_icon_mymusic_edit_bg));
        DrawableCompat.setTintList(drawable, StringResources.createTintList(ThemeColors.selectedText, ThemeColors.inactiveGray));
        holder.btnEdit.setBackground(drawable);
        holder.btnEdit.setVisibility(View.VISIBLE);

        holder.btnDelete.setImageResource(R.drawable.select_icon_mymusic_del);
        // A new listener is attached on every bind so it captures this call's position i; a
        // recycled row therefore reports its current position, not the one it was first built for.
        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemDelete(i, playlists);
            }
        });

        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemEdit(i, playlists);
            }
        });
        return view;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    public List<MusicFolder> getPlaylists() {
        return playlists;
    }

    /**
     * Both callbacks get the position and the whole list rather than the entry, so the callee
     * looks the folder up with playlists.get(i) on the list the adapter currently holds.
     */
    public interface OnItemActionListener {
        void onItemDelete(int i, List<MusicFolder> playlists);

        void onItemEdit(int i, List<MusicFolder> playlists);
    }

    class ViewHolder {
        public TextView tvTitle;
        public ImageView btnDelete;
        public ImageView btnEdit;
        public TextView tvSongs;
    }
}
