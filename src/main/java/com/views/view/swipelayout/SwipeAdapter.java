/*
 * Drives list item views that each contain a SwipeLayout. The final getView creates a view through
 * createItemView and registers it with the helper once, or re-points a recycled view's listeners
 * at the new position. It then calls bindItemView in both cases. Subclasses supply only the
 * creation and binding steps.
 */
package com.views.view.swipelayout;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter whose item views each contain a SwipeLayout tracked by a SwipeItemHelper.
 *
 * @see com.views.view.swipelayout.SwipeLayout
 * @see com.views.view.swipelayout.SwipeItemHelper
 */
public abstract class SwipeAdapter extends BaseAdapter 
	implements SwipeCallbacks, SwipeHost {	
	
	protected SwipeItemHelper itemHelper;

	public SwipeAdapter() {
		super();
		itemHelper = new SwipeItemHelper(this);
	}
	
	@Override
	public final View getView(int position, View convertView, final ViewGroup parent) {
		// attachItem adds listeners and a tracked layout, so it must run only for new views.
		// Running it on a recycled view would register duplicates.
		if(convertView == null) {
			convertView = createItemView(position, parent);
			itemHelper.attachItem(convertView, position);
		} else {
			itemHelper.updateItem(convertView, position);
		}
		
		bindItemView(position, convertView);
		
		return convertView;
	}
	
	public void closeAllItems() {
		itemHelper.closeAllItems();
	}
	
	public boolean hasOpenItems() {
		return itemHelper.hasOpenItems();
	}
	
	public abstract View createItemView(int position, ViewGroup parent);
	
	public abstract void bindItemView(int position, View itemView);
}
