/*
 * Holds the rows in data and the current tab in tabIndex, and getView picks each row's title,
 * subtitle, icon and margins from the tab. setData swaps the list without refreshing, while
 * setLoadingMore refreshes because it changes the count. Each reused row is rebound in full. Its
 * tap and "more" handlers call onRowClick and onMoreClick, which subclasses may override. Both
 * pass the captured position and the current list to the listeners.
 */
package com.galsaza.adapter.localmusic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's music under one of the tabs (tabIndex 0 songs, 1 artists, 2 albums, 3 folders): a
 * tap on a row goes to the play listener, its "more" button to the detail listener, each with the
 * row's position and the whole list. While the list is being flung (setScrolling) the rows load
 * no covers; the page loads them for the rows in view once it settles. While more rows are being
 * loaded (setLoadingMore) a last row says so.
 */
public class MusicListAdapter extends BaseAdapter {

    public interface OnItemPlayListener {
        void onItemPlay(int position, List<AlbumInfo> data);
    }

    public interface OnItemDetailListener {
        void onItemDetail(int position, List<AlbumInfo> data);
    }

    protected final Context context;
    /**
     * Never null: setData turns null into an empty list.
     */
    protected List<AlbumInfo> data = new ArrayList<AlbumInfo>();
    protected int tabIndex = 0;
    protected boolean scrolling = false;
    protected boolean loadingMore = false;
    private OnItemPlayListener playListener;
    private OnItemDetailListener detailListener;

    public MusicListAdapter(Context context) {
        this.context = context;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setData(List<AlbumInfo> data) {
        this.data = data == null ? new ArrayList<AlbumInfo>() : data;
    }

    public void setItems(List<AlbumInfo> items) {
        setData(items);
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    public List<AlbumInfo> getItems() {
        return data;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        notifyDataSetChanged();
    }

    public void setOnItemPlayListener(OnItemPlayListener listener) {
        this.playListener = listener;
    }

    public void setOnItemDetailListener(OnItemDetailListener listener) {
        this.detailListener = listener;
    }

    /** the picture shown until (or instead of) a row's cover */
    public int getDefaultCoverRes() {
        // Tab 1 uses the artist picture; every other tab, folders included, uses the album one.
        return tabIndex == 1 ? R.drawable.sourcemanage_mymusic_artist_02_an : R.drawable.sourcemanage_mymusic_album_an;
    }

    /** the first row filed under that letter of the A–Z bar, or -1 */
    public int positionForLetter(char letter) {
        // A linear scan in list order, so the first match wins. The comparison ignores case, so
        // 'b' finds a row whose sort letter starts with "B". An empty list or no match gives -1.
        for (int i = 0; i < data.size(); i++) {
            String sortLetter = data.get(i).getSortLetter();
            if (sortLetter != null && sortLetter.length() > 0 && Character.toUpperCase(sortLetter.charAt(0)) == Character.toUpperCase(letter)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        // While loadingMore is set, one extra position past the data holds the loading row.
        return data.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The loading row has no item, so null is returned for it.
        return position < data.size() ? data.get(position) : null;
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
        ImageView icon = (ImageView) convertView.findViewById(R.id.vicon);
        Button more = (Button) convertView.findViewById(R.id.vmore);
        // Hidden on every bind, whatever the row showed before.
        convertView.findViewById(R.id.vbeat).setVisibility(View.GONE);
        // This is the loading row. It clears the tap handler and hides the icon and button, and a
        // later data bind of the same view turns them back on.
        if (position >= data.size()) {
            title.setText(com.skin.StringResources.getString("mymusic_Loading____"));
            subtitle.setText("");
            icon.setVisibility(View.GONE);
            more.setVisibility(View.GONE);
            convertView.setOnClickListener(null);
            return convertView;
        }
        AlbumInfo item = data.get(position);
        // The position tag is set only on data rows.
        title.setTag(Integer.valueOf(position));
        boolean songs = tabIndex == 0;
        title.setText(songs ? item.title : tabIndex == 1 ? item.artist : tabIndex == 2 ? item.album : folderName(item));
        // Tabs 0 and 2 show the artist; artists and folders show the count as text, e.g. "7".
        subtitle.setText(songs ? item.artist : tabIndex == 2 ? item.artist : item.count + "");
        icon.setVisibility(songs ? View.GONE : View.VISIBLE);
        // While scrolling, the icon keeps whatever image the recycled view last had.
        if (!songs && !scrolling) {
            icon.setImageResource(getDefaultCoverRes());
        }
        // The text indent is converted from dp to pixels: at density 2.0, songs get 48 px and
        // other tabs 152 px, leaving room for the icon. The margins are set on every bind because
        // a recycled view may have been bound under another tab.
        int left = Math.round((songs ? 24 : 76) * context.getResources().getDisplayMetrics().density);
        ((RelativeLayout.LayoutParams) title.getLayoutParams()).leftMargin = left;
        ((RelativeLayout.LayoutParams) subtitle.getLayoutParams()).leftMargin = left;
        more.setVisibility(songs ? View.VISIBLE : View.GONE);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(position);
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreClick(position);
            }
        });
        return convertView;
    }

    protected void onRowClick(int position) {
        if (playListener != null) {
            playListener.onItemPlay(position, data);
        }
    }

    protected void onMoreClick(int position) {
        if (detailListener != null) {
            detailListener.onItemDetail(position, data);
        }
    }

    private static String folderName(AlbumInfo item) {
        // Folder rows that are CategoryItem use their folder name; other items fall back to the
        // album field.
        return item instanceof com.galsaza.model.folder.CategoryItem ? ((com.galsaza.model.folder.CategoryItem) item).folderName : item.album;
    }
}
