/*
 * Flattens a list of channel groups into one list view: getCount sums the headers of every group,
 * and locate maps a flat position back to a group index and an item index for getItem and getView.
 * setData swaps the groups without redrawing, so refreshData must follow it.
 */
package com.galsaza.api.douban;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.Creative.R;

import org.teleal.cling.support.c.a.b.e.DoubanEntry;
import org.teleal.cling.support.c.a.b.e.PlaylistHeaderList;

import java.util.ArrayList;
import java.util.List;

/**
 * The Douban FM channels, group after group: one row per channel (name over its group). A tap
 * hands the group and item indexes to the click listener; the row's button (not in alarm mode)
 * hands the channel to the select listener.
 */
public class ChannelListAdapter extends BaseAdapter {

    public interface ChannelClickListener {
        void onItemClick(int groupIndex, int itemIndex, List<PlaylistHeaderList> groups);
    }

    public interface ChannelSelectListener {
        void onItemSelected(DoubanEntry data);
    }

    private final Context context;
    /**
     * Never null, because setData replaces a null list with an empty one, and getCount then
     * returns 0.
     */
    private List<PlaylistHeaderList> groups = new ArrayList<PlaylistHeaderList>();
    private boolean alarmMode = false;
    private ChannelClickListener clickListener;
    private ChannelSelectListener selectListener;

    public ChannelListAdapter(Context context) {
        this.context = context;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    public void setData(List<PlaylistHeaderList> groups) {
        this.groups = groups == null ? new ArrayList<PlaylistHeaderList>() : groups;
    }

    public void refreshData() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(ChannelClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemSelectListener(ChannelSelectListener listener) {
        selectListener = listener;
    }

    @Override
    public int getCount() {
        // Each group must have a non-null headers list, or this loop throws.
        int count = 0;
        for (PlaylistHeaderList group : groups) {
            count += group.headers.size();
        }
        return count;
    }

    /** The group and item index of a row. */
    private int[] locate(int position) {
        // Subtracts each group's size until the position falls inside a group. For example, with
        // group sizes 3 and 2 and position 4: 4 is not below 3, so it becomes 1; 1 is below 2,
        // which gives group 1, item 1.
        for (int g = 0; g < groups.size(); g++) {
            int size = groups.get(g).headers.size();
            if (position < size) {
                return new int[]{g, position};
            }
            position -= size;
        }
        // Only reached when the position is at or past getCount.
        return null;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        // The position must be below getCount; otherwise locate returns null and this line throws.
        return groups.get(at[0]).headers.get(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent without attaching, so the row keeps the layout's
            // parameters; later calls reuse the view as it is.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_catalogue_row, parent, false);
        }
        // Final so that the click handlers created below can capture the indexes. Each rebind
        // installs new handlers, so a recycled row reports its current entry.
        final int[] at = locate(position);
        // Every header must be a DoubanEntry, or this cast throws.
        final DoubanEntry channel = (DoubanEntry) groups.get(at[0]).headers.get(at[1]);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(channel.listName);
        ((TextView) convertView.findViewById(R.id.vsubtitle)).setText(channel.channelGroup);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(at[0], at[1], groups);
                }
            }
        });
        View more = convertView.findViewById(R.id.vmore);
        // GONE in alarm mode, so rows give no way to reach the select listener then.
        more.setVisibility(alarmMode ? View.GONE : View.VISIBLE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) {
                    selectListener.onItemSelected(channel);
                }
            }
        });
        return convertView;
    }
}
