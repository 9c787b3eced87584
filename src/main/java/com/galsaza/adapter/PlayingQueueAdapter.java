/*
 * Shows a play queue of AlbumInfo songs and marks the one that the current device reports as
 * playing. setSongs replaces the list and setCurrentIndex records a position counted from 1.
 * getView reads both, plus WAApplication.instance.currentDevice.playStatus, to choose each title's
 * colour and whether the beat animation runs. Rows are recycled through a ViewHolder in the view
 * tag. A tap on a row goes to the optional OnItemClickListener with the row position and the
 * current song list.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PlayStatus;
import com.galsaza.utils.DeviceLocale;
import com.galsaza.utils.ViewUtils;

import org.teleal.cling.model.ModelUtil;

import java.util.ArrayList;
import java.util.List;

import app.core.AppFlags;
import app.core.ThemeColors;

public class PlayingQueueAdapter extends BaseListAdapter {
    List<AlbumInfo> songs = new ArrayList<>();
    Context context;

    OnItemClickListener listener;

    /**
     * Position of the current song counted from 1; any value outside 1 to songs.size() singles out
     * no row.
     */
    private int currentIndex = 0;

    public PlayingQueueAdapter(Context context) {
        this.context = context;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Compares playGuid values after trimming both sides, so " abc" matches "abc". Returns the
     * first match, and returns 0 when nothing matches, the same value as a match at row 0.
     */
    public int indexOfSong(String songPlayGUID) {
        int index = 0;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).playGuid.trim().equals(songPlayGUID.trim())) {
                index = i;
                break;
            }
        }
        return index;
    }

    public List<AlbumInfo> getSongs() {
        return songs;
    }

    public void setSongs(List<AlbumInfo> songs) {
        this.songs = songs;
    }

    @Override
    public int getCount() {
        // Checks for null because setSongs stores whatever list it is given, null included.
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
        ViewHolder vHolder;

        if (view == null) {
            vHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_current_playing_queue, null);
            vHolder.tvSongName = (TextView) view.findViewById(R.id.vsong_name);
            vHolder.tvSingerName = (TextView) view.findViewById(R.id.vsinger_name);

            vHolder.tvDuration = (TextView) view.findViewById(R.id.vduration);
            ViewUtils.applyStyle((ViewGroup) view);
            vHolder.rootView = view;
            view.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) view.getTag();
        }

        AlbumInfo song = songs.get(i);
        vHolder.tvSongName.setText(song.title);
        String artist = song.artist;
        // TuneIn entries show a localized title
        if (artist.equalsIgnoreCase("tunein") && DeviceLocale.isTargetRegion()) {
            artist = context.getString(R.string.title_tune);
        }

        vHolder.tvSingerName.setText(artist + "-" + song.album);
        vHolder.tvSingerName.setTextColor(ThemeColors.inactiveGray);
        vHolder.tvDuration.setTextColor(ThemeColors.inactiveGray);
        // Durations of 0 or 1 show empty text; other values are divided by 1000 before formatting,
        // e.g. 215000 gives 215.
        if (song.duration == 0 || song.duration == 1) {
            vHolder.tvDuration.setText("");
        } else {
            vHolder.tvDuration.setText(ModelUtil.toTimeString(song.duration / 1000L));
        }

        // With no current device, the title colour and the beat icon are left as the recycled row
        // had them.
        if (WAApplication.instance.currentDevice != null) {
            // White is the title's colour until the playing or idle colour below replaces it.
            vHolder.tvSongName.setTextColor(context.getResources().getColor(R.color.white));
            PlayStatus playStatus = WAApplication.instance.currentDevice.playStatus;
            boolean isPlaying = false;
            int activeColor = ThemeColors.activeAccent;
            // A row counts as playing when its title, album and artist all equal the device's play
            // status, so several rows match if the queue holds the same song twice.
            if (playStatus.albumInfo.title.equals(song.title) && playStatus.albumInfo.album.equals(song.album)
                    && playStatus.albumInfo.artist.equals(song.artist)) {
                isPlaying = true;
                // With a valid currentIndex, only the row at currentIndex - 1 gets the active
                // colour (e.g. currentIndex 3 colours row 2), and other matching rows get the
                // normal title colour. With an out-of-range index, every matching row gets the
                // active colour.
                if (currentIndex > 0 && currentIndex <= songs.size()) {
                    if (i == (currentIndex - 1)) {
                        vHolder.tvSongName.setTextColor(activeColor);
                    } else {
                        if (AppFlags.accentTitleColor) {
                            vHolder.tvSongName.setTextColor(ThemeColors.accentPrimary);
                        } else {
                            vHolder.tvSongName.setTextColor(ThemeColors.selectedText);
                        }
                    }
                } else {
                    vHolder.tvSongName.setTextColor(activeColor);
                }
            } else {
                isPlaying = false;
                if (AppFlags.accentTitleColor) {
                    vHolder.tvSongName.setTextColor(ThemeColors.accentPrimary);
                } else {
                    vHolder.tvSongName.setTextColor(ThemeColors.selectedText);
                }
            }

            // Looked up on each bind because the holder keeps no reference to it. The cast below
            // needs anim_play_beat_note_switch to load as an AnimationDrawable.
            ImageView vBeat = (ImageView) view.findViewById(R.id.vbeat);
            if (isPlaying) {
                vBeat.setVisibility(View.VISIBLE);
                vBeat.setImageResource(R.drawable.anim_play_beat_note_switch);
                AnimationDrawable anim = (AnimationDrawable) vBeat.getDrawable();
                anim.start();
            } else {
                vBeat.setVisibility(View.GONE);
            }
        }

        vHolder.rootView.setBackgroundColor(ThemeColors.contentBackground);
        // The listener is recreated on every bind to capture this call's i. getSongs() is read at
        // click time, so the callback sees the list the adapter holds at that moment.
        vHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null)
                    listener.onItemClick(i, getSongs());
            }
        });

        return view;
    }

    class ViewHolder {
        TextView tvSongName;
        TextView tvSingerName;
        TextView tvDuration;
        View rootView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int i, List<AlbumInfo> songs);
    }
}
