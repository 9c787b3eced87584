/*
 * Row holder for LoadMoreAdapter. It inflates a row, stores itself in the root's tag so obtain can
 * find it again when the ListView hands the row back, and caches child lookups by id. Its setters
 * return the holder so calls can be chained.
 */
package com.galsaza.view.alarm.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

@TargetApi(11)
public class ViewHolder {
	private final SparseArray<View> views;

	private final Context context;
	private View root;
	private int position;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		this.context = context;
		this.position = position;
		this.views = new SparseArray<>();
		// With attachToRoot false, the parent supplies layout parameters and the ListView adds the
		// row itself.
		this.root = LayoutInflater.from(context).inflate(layoutId, parent, false);
		this.root.setTag(this);
	}

	static ViewHolder obtain(Context context, View convertView, ViewGroup parent, int layoutId, int position) {
		// A reused holder keeps the position it was created with; the argument matters only for
		// new rows.
		return (convertView == null) ? new ViewHolder(context, parent, layoutId, position)
				: (ViewHolder) convertView.getTag();
	}

	public <T extends View> T getView(int viewId) {
		return findViewCached(viewId);
	}

	public ViewHolder setText(int viewId, String info) {
		((TextView) findViewCached(viewId)).setText(info);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		((ImageView) findViewCached(viewId)).setImageResource(resId);
		return this;
	}
	
	public ViewHolder setVisible(int viewId, boolean visible) {
		findViewCached(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	public View getConvertView() {
		return this.root;
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T findViewCached(int viewId) {
		View child = this.views.get(viewId);
		// An id that is not found stores null, so the search repeats on every call for that id.
		if (child == null) {
			child = root.findViewById(viewId);
			views.put(viewId, child);
		}
		return (T) child;
	}
}
