package com.galsaza.adapter.rhapsody;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galsaza.api.rhapsody.RhapsodyApi;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows (or grid cells) of the Napster lists: a picture from the setting {@code napster.image.base}, a title
 * and a line under it. A maximum count limits how many items show (0: all).
 */
abstract class ItemAdapter<T> extends BaseAdapter {

    protected final Fragment fragment;
    protected List<T> items = new ArrayList<T>();
    protected boolean gridStyle;
    private int maxCount;

    ItemAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    public void setList(List<T> items) {
        setItems(items);
    }

    public void setData(List<T> items) {
        setItems(items);
    }

    public List<T> getList() {
        return items;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    static String imageBase() {
        return RhapsodyApi.imageBase();
    }

    abstract String title(T item);

    String subtitle(T item) {
        return "";
    }

    /** The picture's address; null shows no picture. */
    String imageUrl(T item) {
        return null;
    }

    @Override
    public int getCount() {
        return maxCount > 0 ? Math.min(maxCount, items.size()) : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        T item = items.get(position);
        LinearLayout cell = convertView instanceof LinearLayout ? (LinearLayout) convertView : create(context);
        ImageView picture = (ImageView) cell.getChildAt(0);
        LinearLayout texts = (LinearLayout) cell.getChildAt(1);
        ((TextView) texts.getChildAt(0)).setText(title(item));
        String subtitle = subtitle(item);
        TextView line = (TextView) texts.getChildAt(1);
        line.setText(subtitle);
        line.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        String url = imageUrl(item);
        picture.setVisibility(url == null ? View.GONE : View.VISIBLE);
        if (url != null && fragment != null && fragment.getActivity() != null) {
            Glide.with(fragment).load(url).into(picture);
        }
        View options = cell.getChildAt(2);
        options.setVisibility(hasOptions() ? View.VISIBLE : View.GONE);
        final int index = position;
        options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptions(index);
            }
        });
        bind(cell, position, item);
        return cell;
    }

    /** Rows with an options button ("\u2026") call {@link #onOptions} when it is tapped. */
    boolean hasOptions() {
        return false;
    }

    void onOptions(int position) {
    }

    /** Subclasses set the state of a cell (selection, taps). */
    void bind(LinearLayout cell, int position, T item) {
    }

    private LinearLayout create(Context context) {
        int pad = dp(context, 8);
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(gridStyle ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        cell.setGravity(gridStyle ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
        cell.setPadding(pad, pad, pad, pad);
        ImageView picture = new ImageView(context);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        picture.setBackgroundColor(Color.DKGRAY);
        int size = dp(context, gridStyle ? 120 : 56);
        cell.addView(picture, new LinearLayout.LayoutParams(gridStyle ? ViewGroup.LayoutParams.MATCH_PARENT : size, size));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(gridStyle ? 0 : pad, gridStyle ? pad : 0, 0, 0);
        TextView title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setSingleLine(true);
        TextView line = new TextView(context);
        line.setTextColor(Color.LTGRAY);
        line.setSingleLine(true);
        line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(title);
        texts.addView(line);
        cell.addView(texts, gridStyle ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView options = new TextView(context);
        options.setText("\u2026");
        options.setTextColor(Color.WHITE);
        options.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        options.setPadding(pad, 0, pad, 0);
        cell.addView(options);
        return cell;
    }

    static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
