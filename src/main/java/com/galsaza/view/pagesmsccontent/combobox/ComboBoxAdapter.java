/*
 * List adapter that shows each string as a TextView row. The row at the selected position gets a
 * drawable background and white text, and every other row gets a white background and black text.
 * Setting the items or the selection both redraw the list, and with no items the count is zero.
 */
package com.galsaza.view.pagesmsccontent.combobox;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.app.WAApplication;

import java.util.List;

public class ComboBoxAdapter extends BaseAdapter {

	private List<String> items = null;
	private LayoutInflater inflater = null;
	/**
	 * -1 highlights no row, because positions start at 0.
	 */
	private int selectedPosition = -1;
	
	public ComboBoxAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setItems(List<String> items) {
		this.items = items;
		this.notifyDataSetChanged();
	}
	
	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// getItem and getItemId return placeholders, so a click has to be resolved by position
		// against the list the caller passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = null;
		// Rows are recycled: the TextView is stored as the tag on first inflation, so reused rows
		// skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.combobox_item, null);
			textView = (TextView) convertView.findViewById(R.id.id_txt);
			convertView.setTag(textView);
		}else {
			textView = (TextView) convertView.getTag();
		}
		
		textView.setText(items.get(position));
		
		// Both branches set the background and the text colour, because a recycled row may still
		// carry the selected styling from another position.
		if (selectedPosition == position) {
			textView.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
			textView.setTextColor(0xffffffff);
		}else {
			textView.setBackgroundDrawable(new ColorDrawable(WAApplication.instance.getResources().getColor(R.color.white)));
			textView.setTextColor(0xff000000);
		}
		
		return convertView;
	}

}
