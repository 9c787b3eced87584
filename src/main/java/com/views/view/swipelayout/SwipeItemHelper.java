/*
 * Registers the SwipeLayout inside each list item view and keeps its listeners aware of the item's
 * position. attachItem adds a position-carrying swipe listener and layout listener, stores both in
 * an ItemTag under the layout id and adds the layout to swipeLayouts. updateItem later reads that
 * tag back for a recycled view.
 */
package com.views.view.swipelayout;

import android.view.View;
import android.widget.BaseAdapter;

public class SwipeItemHelper extends SwipeItemManager {
	protected BaseAdapter adapter;
	
	public SwipeItemHelper(BaseAdapter adapter) {
		super(adapter);
		this.adapter = adapter;
	}
	
	public void attachItem(View newItem, int position) {
		int id = getSwipeLayoutId(position);
		LayoutListener layoutListener = new LayoutListener(position);
		
		SwipeLayout swipeLayout = newItem.findViewById(id);
		// Every item view must contain the SwipeLayout with the id for its position, or an
		// IllegalStateException is thrown.
		if (swipeLayout == null) 
			throw new IllegalStateException("can not find SwipeLayout in target view");

		SwipeListener swipeListener = new SwipeListener(position);
		swipeLayout.addSwipeListener(swipeListener);
		swipeLayout.addOnLayoutListener(layoutListener);
		swipeLayout.setTag(id, new ItemTag(position, swipeListener, layoutListener));
		
		swipeLayouts.add(swipeLayout);
	}
	
	public void updateItem(View item, int position) {
		int id = getSwipeLayoutId(position);
		
		SwipeLayout swipeLayout = item.findViewById(id);
		if (swipeLayout == null) 
			throw new IllegalStateException("can not find SwipeLayout in target view");
		
		// The view must have passed through attachItem before, or the tag is null and the next
		// line throws a NullPointerException.
		ItemTag tag = (ItemTag) swipeLayout.getTag(id);
		
		// Both listeners and the tag are moved to the new position, so later swipe and layout
		// events report the row now shown.
		tag.swipeListener.setPosition(position);
		tag.layoutListener.setPosition(position);
		tag.position = position;
	}

	@Override
	public boolean hasOpenItems() {
		return super.hasOpenItems();
	}
}
