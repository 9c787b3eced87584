/*
 * Handles taps on a preset row in LightingFragment's list, using the fragment's package-visible
 * adapter, list and toggle button. Taps are ignored while the adapter is in select mode. Tapping a
 * preset that is not already both selected and lit selects it, turns the light on and sends it to
 * the device; tapping the preset that is already active instead opens LightingMainFragment with
 * the owner as its listener.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.view.View;
import android.widget.AdapterView;

import com.galsaza.Creative.R;
import com.galsaza.model.creative.lighting.LightingItem;
import com.galsaza.view.devsetting.creative.CreativeDevSettingActivity;

final class LightingItemClickListener implements AdapterView.OnItemClickListener {
    private final LightingFragment owner;

    private LightingItemClickListener(LightingFragment owner) {
        this.owner = owner;
    }

    public static AdapterView.OnItemClickListener create(LightingFragment owner) {
        return new LightingItemClickListener(owner);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (!owner.adapter.getSelectMode()) {
            LightingItem item = owner.adapter.getItem(position);
            if (item != null) {
                // Computed before the selection changes below, because after them every tap would
                // count as a tap on the active preset.
                boolean activated = item.isSelected() && owner.toggleButton.isSelected();
                for (LightingItem current : owner.lightingItems) {
                    current.setSelected(false);
                }
                item.setSelected(true);
                item.setSetParameter1(1);
                com.galsaza.utils.LightingManager.selectItem(item);
                owner.toggleButton.setSelected(true);
                com.galsaza.utils.LightingManager.setLightOn(true);
                owner.adapter.notifyDataSetChanged();
                if (!activated) {
                    com.galsaza.utils.mcu.McuCommands.sendLightingItem(item);
                } else {
                    LightingMainFragment switchFragment = new LightingMainFragment();
                    switchFragment.setListener(owner);
                    CreativeDevSettingActivity.replaceFragment(owner.getActivity(), R.id.vframe, switchFragment, true);
                }
            }
        }
    }
}
