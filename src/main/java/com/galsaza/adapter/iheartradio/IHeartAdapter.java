/*
 * Flattens the groups into one list of entries and keeps a parallel list holding each entry's
 * group title at the same index, which getSubtitle reads back. Groups with null entries are
 * skipped, and a null groups list gives no rows.
 */
package com.galsaza.adapter.iheartradio;

import android.support.v4.app.Fragment;

import com.galsaza.model.iheartradio.content.HeartRadioEntry;
import com.galsaza.model.iheartradio.content.HeartRadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The stations of a "Perfect For" section, group after group; each row names its group.
 */
public class IHeartAdapter extends BaseListAdapter<HeartRadioEntry> {
    private final List<String> groupTitles = new ArrayList<String>();

    public IHeartAdapter(Fragment page) {
    }

    public void setData(List<HeartRadioGroup> groups) {
        List<HeartRadioEntry> entries = new ArrayList<HeartRadioEntry>();
        // Cleared before the refill so the titles stay index-aligned with the new entries.
        groupTitles.clear();
        if (groups != null) {
            for (HeartRadioGroup group : groups) {
                if (group.entries == null) continue;
                for (HeartRadioEntry entry : group.entries) {
                    entries.add(entry);
                    groupTitles.add(group.title);
                }
            }
        }
        setItems(entries);
    }

    @Override
    protected String getTitle(HeartRadioEntry item) {
        return item.name;
    }

    @Override
    protected String getSubtitle(HeartRadioEntry item) {
        // indexOf finds the first equal entry, so an entry listed in two groups shows the first
        // group's title.
        int i = items.indexOf(item);
        return i >= 0 && i < groupTitles.size() ? groupTitles.get(i) : null;
    }
}
