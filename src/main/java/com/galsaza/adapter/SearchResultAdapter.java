/*
 * Shows search results as rows of item_msc_search_ttpod, each with a title, an artist-album line,
 * a duration, a quality icon and a more button. Rows are recycled through a ViewHolder in the view
 * tag and rebound from songs.get(i) on each getView. Taps on the row and on the more button go to
 * two separate optional listeners, each given the position and the current song list. The title
 * takes the song_title_fg colour when it matches what the current device is playing.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.utils.ViewUtils;

import org.teleal.cling.model.ModelUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchResultAdapter extends BaseAdapter {
    private List<AlbumInfo> songs = new ArrayList<>();
    private Context context;

    public SearchResultAdapter(Context context) {
        this.context = context;
    }

    public List<AlbumInfo> getSongs() {
        return songs;
    }

    /**
     * Stores the list by reference and does not call notifyDataSetChanged.
     */
    public void setSongs(List<AlbumInfo> songs) {
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs == null ? 0 : songs.size();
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
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_msc_search_ttpod, null);
            holder.imgSong = (ImageView) view.findViewById(R.id.vsong_img);
            holder.tvDuration = (TextView) view.findViewById(R.id.vsong_duration);
            holder.btnMore = (Button) view.findViewById(R.id.vmore);
            holder.tvSingerName = (TextView) view.findViewById(R.id.vsong_singername);
            holder.tvSongName = (TextView) view.findViewById(R.id.vsong_name);
            holder.rootView = view;
            view.setTag(holder);
            ViewUtils.applyStyle((ViewGroup) view);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AlbumInfo song = songs.get(i);
        // The song image is hidden on every bind, so no row shows it.
        holder.imgSong.setVisibility(View.GONE);
        holder.tvSongName.setText(song.title);
        holder.tvSingerName.setText(song.artist + "-" + song.album);

        // Bitrates of 128 or more get icon_music_hq at the title's right end, e.g. 320 shows it
        // and 96 clears it. setBounds is needed because setCompoundDrawables draws with the
        // drawable's own bounds. The else branch clears any icon a recycled row still carries.
        if (holder.tvSongName != null && song.bitrate >= 128) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_music_hq);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            holder.tvSongName.setCompoundDrawables(null, null, drawable, null);
        } else {
            holder.tvSongName.setCompoundDrawables(null, null, null, null);
        }

        if (holder.tvDuration != null) {
            // The duration is divided by 1000 before formatting, e.g. 185000 gives 185.
            holder.tvDuration.setText(ModelUtil.toTimeString(song.duration / 1000L));
        }

        // SETUP MORE FOR PLAY
        holder.btnMore.setEnabled(true);
        holder.btnMore.setBackgroundResource(R.drawable.select_icon_search_more);
        // Each bind attaches a new listener that captures this call's i, so a recycled row reports
        // its current position.
        holder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (moreClickListener != null)
                    moreClickListener.onMoreClick(i, getSongs());
            }
        });

        // With a current device, the title is song_title_fg when its title, album and artist all
        // equal the play status, and white otherwise. With no device, the colour is left as the
        // recycled row had it.
        if (WAApplication.instance.currentDevice != null) {
            PlayStatus playStatus = WAApplication.instance.currentDevice.playStatus;
            int activeColor = WAApplication.instance.getResources().getColor(R.color.song_title_fg);
            if (playStatus.albumInfo.title.equals(song.title) && playStatus.albumInfo.album.equals(song.album) && playStatus.albumInfo.artist.equals(song.artist)) {
                holder.tvSongName.setTextColor(activeColor);
            } else {
                holder.tvSongName.setTextColor(context.getResources().getColor(R.color.white));
            }
        }

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(i, getSongs());
            }
        });

        return view;
    }

    static class ViewHolder {
        View rootView;
        ImageView imgSong;
        TextView tvSongName;
        TextView tvSingerName;
        TextView tvDuration;
        Button btnMore;
    }

    /**
     * Both listeners are optional; while one is null, the matching tap does nothing.
     */
    OnMoreClickListener moreClickListener;
    OnItemClickListener itemClickListener;

    public void setMoreClickListener(OnMoreClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnMoreClickListener {
        void onMoreClick(int i, List<AlbumInfo> songs);
    }

    public interface OnItemClickListener {
        void onItemClick(int i, List<AlbumInfo> songs);
    }
}
