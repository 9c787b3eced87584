/*
 * Shows a full-width popup holding a grid of range buttons. The constructor inflates the content,
 * fills the grid with five fixed labels through an ArrayAdapter and registers an item click
 * listener. It then sets the popup's size, focus, background and animation. The popup is not
 * touch-dismissable from outside, but it takes focus.
 */
package com.galsaza.view.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.galsaza.Creative.R;

public class ChooseSetsPopup extends PopupWindow {

	private Context context = null;
	
	private View contentView = null;
	
	private GridView gridView = null;
	
	protected Handler handler = new Handler();

	public ChooseSetsPopup(Context context) {
		super(context);
		this.context = context;
		
		// The layout is inflated with no parent, so its root layout params are ignored. The
		// popup's size comes from setWidth and setHeight below instead.
		contentView = LayoutInflater.from(context).inflate(R.layout.dlg_xmly_choose_sets, null);
		setContentView(contentView);
		
		// initGrid must run before bindItemClick, because the listener is attached to the gridView
		// field that initGrid assigns.
		initGrid();
		bindItemClick();
		
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setOutsideTouchable(false);
		this.setFocusable(true);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.sourcemanage_xmlystorylist_005));
		this.setAnimationStyle(R.style.dlg_favorite_anim_style);
	}

	private void initGrid() {
		gridView = (GridView) contentView.findViewById(R.id.dlg_xmly_choose_sets_gv);
		ArrayAdapter<String> ada = createAdapter();
		gridView.setAdapter(ada);
	}
	
	private void bindItemClick() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
	}
	
	private ArrayAdapter<String> createAdapter() {
        // Each label is written into the view with id dlg_xmly_choose_sets_button inside every
        // inflated dlg_xmly_choose_sets_item row.
        return new ArrayAdapter<String>(context, R.layout.dlg_xmly_choose_sets_item, R.id.dlg_xmly_choose_sets_button, new String[]{"1~50", "1~50", "1~50", "1~50", "1~50"});
	}
}
