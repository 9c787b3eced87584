/*
 * Lists RateItem entries as rows of white text with a check image that shows only for selected
 * items. getView reuses a recycled row through the ViewHolder stored in its tag and inflates a new
 * row only when none is passed in. It tints the check drawable with the theme accent on every
 * bind.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ThemeColors;
import com.skin.StringResources;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.alarm.model.RateItem;

import java.util.ArrayList;
import java.util.List;

public class RateAdapter extends BaseAdapter {
    List<RateItem> items = new ArrayList<RateItem>();
    private Context context;

    public RateAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list by reference and redraws; the list must not be null, because
     * getCount reads its size.
     */
    public void setItems(List<RateItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the RateItem.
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

        RateItem item = items.get(i);

        holder.text.setText(item.text);
        
        // Visibility is set both ways because a recycled row may still carry the previous item's
        // state.
        holder.image.setVisibility(item.selected ? View.VISIBLE : View.GONE);
        
        holder.text.setTextColor(0xffffffff);//color normal
		holder.image.setImageResource(R.drawable.global_choice_an);
		// Whenever the wrapped copy is not null, it replaces the resource set just above, tinted
		// by a colour state list built with ThemeColors.accentPrimary as both arguments.
		Drawable d=StringResources.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.global_choice_an));
		DrawableCompat.setTintList(d, StringResources.createColorStateList(ThemeColors.accentPrimary, ThemeColors.accentPrimary));
    	if(holder.image!=null && d!=null){
    		holder.image.setImageDrawable(d);
    	}
        return view;
    }

    class ViewHolder {
        public TextView text;
        public ImageView image;
    }
}
