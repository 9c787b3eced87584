/*
 * Lists AlbumInfo entries using the same row layout as the rate list. Each row shows the title and
 * shows the check image only when the item's codec is nonzero. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.view.dialog.DisplayTextUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackAdapter extends BaseAdapter {

    List<AlbumInfo> items = new ArrayList<>();
    private Context context;

    public TrackAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference; it must not be null, because getCount reads its size.
     */
    public void setItems(List<AlbumInfo> items) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position rather than the AlbumInfo.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_frag_alarm_rate, null);
            holder.text = (TextView) view.findViewById(R.id.item_rate_text);
            holder.image = (ImageView) view.findViewById(R.id.item_rate_image);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        AlbumInfo info = items.get(i);
        // An empty or null title shows the localised "mymusic_Absolutely_empty" string; any other
        // title is passed through DisplayTextUtils.formatDisplayText first.
        if (TextUtils.isEmpty(info.title))
            holder.text.setText(StringResources.getString("mymusic_Absolutely_empty"));
        else
            holder.text.setText(DisplayTextUtils.formatDisplayText(info.title));
		
        // Both branches set visibility because a recycled row may still show the previous item's
        // image state.
        if (info.codec == 0) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
        }
        holder.text.setTextColor(0xffffffff);//color normal
		holder.image.setImageResource(R.drawable.global_choice_an);
    	
        return view;
    }

    class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
