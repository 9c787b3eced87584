/*
 * Base list adapter that shows the items and, while hasFooter is true, one extra row at the end
 * holding a centred progress spinner. Item rows are built through the subclass's createViewHolder
 * and bindViewHolder. The footer has its own view type, so the ListView only recycles spinner
 * views into it. add, set and remove change the backing list and then redraw.
 */
package com.galsaza.view.alarm.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

/**
 * A new kind adapter for {@link android.widget.ListView}<br>
 * First define a ViewHolder class extends from {@link ViewHolder}.<br>
 * Then define the LoadMoreAdapter and override {@link #createViewHolder(int, View, ViewGroup)} and
 * {@link #bindViewHolder(ViewHolder, Object)}.
 */
public abstract class LoadMoreAdapter<T, H extends ViewHolder> extends BaseAdapter {
	protected static final String TAG = LoadMoreAdapter.class.getSimpleName();
	
	protected final List<T> items;
	protected boolean hasFooter = false;
	protected final Context context;
	protected final int layoutId;

	public LoadMoreAdapter(Context context, int layoutId, List<T> items) {
		// A null list becomes an empty one; any other list is kept as given, so add, set and
		// remove also change the caller's list.
		this.items = (items == null) ? new ArrayList<T>() : items;
		this.context = context;
		this.layoutId = layoutId;
	}

	@Override
	public int getCount() {
		// Example: 3 items with the footer on give a count of 4, and position 3 is the spinner
		// row.
		return (this.hasFooter ? 1 : 0) + this.items.size();
	}

	@Override
	public T getItem(int i) {
		// Positions outside the items, such as the footer, give null instead of throwing.
		return i >= this.items.size() || i < 0 ? null : this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position >= this.items.size() ? 1 : 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (getItemViewType(i) == 0) {
			H holder = createViewHolder(i, view, viewGroup);
			bindViewHolder(holder, getItem(i));
			return holder.getConvertView();
		} else
			return getLoadingView(view, viewGroup);
	}

	private View getLoadingView(View view, ViewGroup viewGroup) {
		if (view == null) {
			FrameLayout fl = new FrameLayout(context);
			view = fl;
			fl.setForegroundGravity(Gravity.CENTER);
			fl.addView(new ProgressBar(context));
		}
		return view;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Keeps the footer row from being clicked or selected.
		return position < this.items.size();
	}
	
	public void add(T item) {
		this.items.add(item);
		notifyDataSetChanged();
	}
	
	public void set(int index, T item) {
		this.items.set(index, item);
		notifyDataSetChanged();
	}
	
	public void remove(T item) {
		this.items.remove(item);
		notifyDataSetChanged();
	}
	
	protected abstract void bindViewHolder(H holder, T item);

	protected abstract H createViewHolder(int i, View view, ViewGroup viewGroup);
}
