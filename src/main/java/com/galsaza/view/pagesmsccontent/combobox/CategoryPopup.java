/*
 * A focusable drop-down window that shows a pull-to-refresh list of strings and passes item taps
 * on to a listener the caller supplies. The constructor sizes and styles the window, inflates its
 * layout, attaches a ComboBoxAdapter to the list and installs one fixed internal click handler.
 * After construction, setItems, setSelectedPosition and setItemClickListener can be called in any
 * order; item and selection changes go straight to the adapter.
 */
package com.galsaza.view.pagesmsccontent.combobox;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.galsaza.Creative.R;

import java.util.List;

public class CategoryPopup extends PopupWindow {

	private Context context;
	private View contentView = null;
	private PTRListView listView;
	private RelativeLayout listLayout;
	private ComboBoxAdapter adapter;
	private OnItemClickListener itemClickListener = null;
	private List<String> items = null;

	public CategoryPopup(Context context, int width, int height) {
		super(context, null, R.style.CustomDialog);
		this.context = context;
		this.setWidth(width);
		this.setHeight(height);
		// An empty BitmapDrawable gives the window a background that draws nothing, and the next
		// lines make the window focusable but not closable by outside touches.
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setFocusable(true);
		this.setOutsideTouchable(false);
		this.setAnimationStyle(R.style.pull_down_menu_style);
		contentView = LayoutInflater.from(context).inflate(R.layout.dlg_commbox_item,  null);
		// initViews must run before bindItemClick, because bindItemClick uses the listView that
		// initViews finds.
		initViews();
		bindItemClick();
		this.setContentView(contentView);
	}
	
	private void initViews() {
		listView = (PTRListView) contentView.findViewById(R.id.vcombox_list);
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setJustScrolling(true);
		adapter = new ComboBoxAdapter(context);
		listView.setAdapter(adapter);
		listLayout = (RelativeLayout) contentView.findViewById(R.id.vcombox_list_layout);
	}
	
	private void bindItemClick() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The internal handler never changes, so a listener set or replaced later works
				// without rebinding; while it is null, taps are dropped.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(parent, view, position, id);
				}
				
			}
		});
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void setItems(List<String> items) {
		this.items = items;
		adapter.setItems(items);
	}
	
	public void setSelectedPosition(int position) {
		adapter.setSelectedPosition(position);
	}

}
