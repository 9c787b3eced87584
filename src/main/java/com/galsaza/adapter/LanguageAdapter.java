/*
 * Lists language names and marks the one equal to the selected string with white text and a check
 * icon; all other rows are gray with the icon hidden. Callers set the items and the selection,
 * then refresh the list themselves, because nothing here calls notifyDataSetChanged.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.Creative.R;

import java.util.ArrayList;

public class LanguageAdapter extends BaseAdapter {

	private ArrayList<String> items;
	private Context context;
	private LayoutInflater inflater;
    private String selected;

    public void setSelected(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setItems(ArrayList<String> items) {
		this.items = items;
	}

    public ArrayList<String> getItems() {
        return items;
    }

    public LanguageAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Neither the item nor the id is meaningful; callers read names through getItems by
		// position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LanguageViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_languase_item, null);
			holder = new LanguageViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.vimg);
			convertView.setTag(holder);
		} else {
			holder = (LanguageViewHolder) convertView.getTag();
		}

		String item = items.get(position);
        holder.nameView.setText(item);
        // A null selection marks no row; matching uses exact string equality.
        if (selected != null && selected.equals(item)) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
            holder.checkIcon.setImageResource(R.drawable.devicemanage_devicerename_003);
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            // Both branches set the colour and the icon visibility, so a recycled row never keeps
            // the previous row's check mark.
            holder.checkIcon.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.gray));
        }

		return convertView;
	}

	private class LanguageViewHolder {
		TextView nameView;
		ImageView checkIcon;
	}
}
