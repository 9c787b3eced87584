package com.galsaza.adapter.ximalaya;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.Creative.R;
import com.galsaza.adapter.WABaseAdapter;
import com.galsaza.api.ximalaya.XmlyItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of a category in XmlyGenreAlbumFragment (hot / recent / classic tab).
 */
public class AlbumListAdapter extends WABaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position, List<XmlyItem> items);
    }

    private final Context context;
    private final String playCountLabel;
    private List<XmlyItem> items = new ArrayList<XmlyItem>();
    private int tabIndex = 0;
    private OnItemClickListener listener;

    public AlbumListAdapter(Context context) {
        this.context = context;
        playCountLabel = context.getResources().getString(R.string.txt_xmly_play_count);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setData(List<XmlyItem> items) {
        this.items = items;
    }

    public int getPlaceholderResId() {
        return R.drawable.global_images;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XmlyItem item = items.get(position);
        XmlyRow row = XmlyRow.of(context, convertView).bind(position, item.title, playCountLabel + " " + item.playCount, item.intro, false);
        row.loadCover(context, item.coverUrl, getPlaceholderResId(), isImageLoadingPaused());
        row.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, items);
                }
            }
        });
        return row.root;
    }
}
