package com.galsaza.view.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.galsaza.adapter.PresetListAdapter;
import com.galsaza.model.ShareInfo;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;

import app.core.ThemeColors;

/**
 * The speaker's preset slots in a popup: picking a slot hands it, with the whole list, to the
 * listener, which saves the playing list there.
 */
public class PresetPopupWindow extends PopupWindow {

    private final PresetListAdapter adapter;
    private PresetListAdapter.OnItemSelectListener listener;
    private int presetType;

    public PresetPopupWindow(Activity activity) {
        super(activity);
        adapter = new PresetListAdapter(activity);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setBackgroundColor(ThemeColors.contentBackground);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(position, adapter.getItems());
                }
            }
        });
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    public void setPresetType(int presetType) {
        this.presetType = presetType;
    }

    public void setShareInfo(ShareInfo info) {
        setPresetType(info.presetType);
    }

    public void setOnItemSelectListener(PresetListAdapter.OnItemSelectListener listener) {
        this.listener = listener;
    }

    public void setPresetList(List<PresetSlot> presets) {
        adapter.setItems(presets);
    }

    /** The slot was saved: the list shows it, and the popup closes. */
    public void updatePreset(PresetSlot preset) {
        adapter.notifyDataSetChanged();
        dismiss();
    }

    /** Saving into the slot failed and it was emptied: the list shows it empty. */
    public void resetPreset(PresetSlot preset, int position) {
        adapter.notifyDataSetChanged();
    }

    /** What the slot held before (name, value) was replaced; the list is redrawn. */
    public void notifyPresetReplaced(String previousName, String previousValue) {
        adapter.notifyDataSetChanged();
    }
}
