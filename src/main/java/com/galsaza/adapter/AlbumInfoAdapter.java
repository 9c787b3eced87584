package com.galsaza.adapter;

import android.content.Context;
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
import com.galsaza.model.DeviceInfo;
import com.galsaza.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks (favourites, a saved list, the speaker's USB disk): title and artist, a mark on
 * the track the current speaker plays, and a "more" button. A tap (or the button) and a long
 * press go to the listeners with the row's position and the whole list.
 */
public class AlbumInfoAdapter extends BaseAdapter {

    /** TYPE_LOCAL_PHONE shows "artist - album" under the title, TYPE_THIRD the artist; TYPE_INVISIBLE also hides the button */
    public enum ListType {
        TYPE_LOCAL_PHONE, TYPE_THIRD, TYPE_INVISIBLE
    }

    public interface ItemClickListener {
        void onItemClick(int position, List<AlbumInfo> data);
    }

    public interface ItemLongClickListener {
        void onItemLongClick(int position, List<AlbumInfo> data);
    }

    private final Context context;
    private List<AlbumInfo> data = new ArrayList<AlbumInfo>();
    private ListType listType = ListType.TYPE_THIRD;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    public AlbumInfoAdapter(Context context) {
        this.context = context;
    }

    public void setListType(ListType listType) {
        this.listType = listType;
    }

    public void setData(List<AlbumInfo> data) {
        this.data = data == null ? new ArrayList<AlbumInfo>() : data;
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    /** points the phone's own songs in the list at the phone's current address */
    public void updateItems() {
        MediaUtils.resolveMediaUrls(data);
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_music_creative, null);
        }
        TextView title = (TextView) convertView.findViewById(R.id.vsong_name);
        TextView subtitle = (TextView) convertView.findViewById(R.id.vsong_singername);
        ImageView beat = (ImageView) convertView.findViewById(R.id.vbeat);
        Button more = (Button) convertView.findViewById(R.id.vmore);
        AlbumInfo track = data.get(position);
        title.setText(track.title);
        if (listType == ListType.TYPE_LOCAL_PHONE && track.album != null && track.album.length() > 0) {
            subtitle.setText(track.artist + " - " + track.album);
        } else {
            subtitle.setText(track.artist);
        }
        beat.setVisibility(isPlaying(track) ? View.VISIBLE : View.GONE);
        more.setVisibility(listType == ListType.TYPE_INVISIBLE ? View.GONE : View.VISIBLE);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, data);
                }
            }
        };
        convertView.setOnClickListener(click);
        more.setOnClickListener(click);
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(position, data);
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    private boolean isPlaying(AlbumInfo track) {
        DeviceInfo device = WAApplication.instance.currentDevice;
        if (device == null || device.playStatus == null || device.playStatus.albumInfo == null) {
            return false;
        }
        AlbumInfo current = device.playStatus.albumInfo;
        return track.title != null && track.title.equals(current.title)
                && track.artist != null && track.artist.equals(current.artist);
    }
}
