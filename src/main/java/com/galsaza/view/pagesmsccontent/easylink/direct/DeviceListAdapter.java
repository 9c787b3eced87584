/*
 * Feeds a list of Wi-Fi scan results to a list widget, one row per network, showing its SSID with
 * a themed icon and a themed Add button. Row clicks and Add clicks are forwarded by position to an
 * OnDeviceClickListener, so the caller maps positions back to its own list. Rows are recycled
 * through a ViewHolder kept in each view's tag.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.skin.StringResources;
import com.textutils.TextViewUtils;
import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

import java.util.ArrayList;
import java.util.List;

import app.core.ThemeColors;

public class DeviceListAdapter extends BaseAdapter {

    private OnDeviceClickListener listener;
    private Context context;
    /**
     * Starts empty. setScanResults stores the given reference rather than a copy, and it may be
     * null.
     */
    List<ScanResult> scanResults = new ArrayList<>();

    public DeviceListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Assigning the list does not notify the widget; rows change only when notifyDataSetChanged is
     * called.
     */
    public void setScanResults(List<ScanResult> scanResults) {
        this.scanResults = scanResults;
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so getView is never asked to index into it.
        return scanResults == null ? 0 : scanResults.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not the ScanResult; callers look the network up by
        // position.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHodler;
        // Inflates only when no recycled view is offered; on reuse, the holder stored in the tag
        // avoids repeated findViewById calls.
        if (view == null) {
            viewHodler = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_your_device, null);
            viewHodler.itemLayout = (RelativeLayout) view.findViewById(R.id.relayout_item);
            viewHodler.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            viewHodler.nameView = (TextView) view.findViewById(R.id.tv_name);
            viewHodler.addView = (TextView) view.findViewById(R.id.tv_add);

            view.setTag(viewHodler);
        } else {
            viewHodler = (ViewHolder) view.getTag();
        }

        ScanResult scanResult = scanResults.get(position);

        // The icon and all the theming below are reapplied on every bind, including for recycled
        // rows.
        Drawable drawable = StringResources.loadDrawable(WAApplication.instance,0,"setup_001");
        viewHodler.iconView.setBackground(drawable);

        TextViewUtils.setText(viewHodler.nameView, scanResult.SSID, 0);
        viewHodler.nameView.setTextColor(ThemeColors.headerText);
        // Each row builds its own drawables: the default and highlighted images are combined into
        // one state drawable, which is then tinted with the highlight and muted theme colours.
        Drawable unPreesButtonCar = context.getResources().getDrawable(R.drawable.setup_003_default), pressButtonCar = context.getResources().getDrawable(R.drawable.setup_003_highlighted);
        Drawable differClicKSelector = StringResources.wrap(StringResources.createStateDrawable(unPreesButtonCar, pressButtonCar));
        android.support.v4.graphics.drawable.DrawableCompat.setTintList(differClicKSelector, StringResources.createColorStateList(ThemeColors.accentHighlight, ThemeColors.accentMuted));
        viewHodler.addView.setBackground(differClicKSelector);
        TextViewUtils.setText(viewHodler.addView, context.getResources().getString(R.string.Add) + "", 0);
        ColorStateList tvColor = StringResources.createColorStateList(
                ThemeColors.accentHighlight, ThemeColors.accentMuted);
        viewHodler.addView.setTextColor(tvColor);
        // Listeners are reattached on every bind, so the captured position matches the row's
        // current data after recycling.
        viewHodler.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are dropped while no listener is set.
                if (listener != null) {
                    listener.onAddClick(position);
                }
            }
        });
        viewHodler.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        return view;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceClickListener {
        void onAddClick(int position);

        void onItemClick(int position);
    }

    public class ViewHolder {
        RelativeLayout itemLayout;
        public ImageView iconView;
        public TextView nameView, addView;
    }
}
