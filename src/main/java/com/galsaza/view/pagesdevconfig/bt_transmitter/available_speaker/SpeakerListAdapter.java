/*
 * Binds a list of BtDeviceInfo to rows that show the name, or the address when the name is empty,
 * coloured by connection state. Row views are reused through a ViewHolder stored in each view's
 * tag. Taps are forwarded by position to one ItemClickListener. The list given to setSpeakers is
 * kept by reference, so the caller and the adapter see the same entries.
 */
package com.galsaza.view.pagesdevconfig.bt_transmitter.available_speaker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;
import com.galsaza.view.alarm.util.StringUtils;
import com.galsaza.view.pagesdevconfig.bt_transmitter.model.BtDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class SpeakerListAdapter extends BaseAdapter{
    private Context context;
    private List<BtDeviceInfo> speakers = new ArrayList<>();
    private ItemClickListener itemClickListener;

    public SpeakerListAdapter(Context context) {
        super();

        this.context = context;
    }

    public void setSpeakers(List<BtDeviceInfo> list) {
        // The caller's list is stored without copying. A null list is allowed and gives zero rows.
        this.speakers = list;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return speakers == null ? 0 : speakers.size();
    }

    @Override
    public Object getItem(int position) {
        // This returns the position itself, not the speaker. Callers index their own list instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Rows are inflated without a parent, so the root layout parameters of
            // item_available_speaker are not applied.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_available_speaker, null);

            holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
            holder.rootView = convertView;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BtDeviceInfo item = speakers.get(position);

        // When the name is empty the address is shown instead, so unnamed devices still get a
        // label.
        if (StringUtils.isEmpty(item.name)) {
            holder.nameView.setText(item.address);
        } else {
            holder.nameView.setText(item.name);
        }

        // State 1 draws prog_fg and state 0 draws white. Any other state keeps whatever colour the
        // recycled row last had.
        if (1 == item.state) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.prog_fg));
        } else if (0 == item.state) {
            holder.nameView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // The listener is set on every bind, so a recycled row reports its current position rather
        // than the one it was created for.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(position);
                }
            }
        });

        return convertView;
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public class ViewHolder{
        public View rootView;
        public TextView nameView;
    }

    /**
     * This receives the row's position in the current list. It is the only way taps leave this
     * adapter.
     */
    public interface ItemClickListener{
        void onItemClick(int position);
    }
}
