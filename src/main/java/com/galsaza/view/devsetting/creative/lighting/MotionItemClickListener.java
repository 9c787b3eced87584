/*
 * Passes a tap on a row of a motion list to MotionLightingFragment.selectMotion along with the
 * list and RainbowWaveAdapter given at creation. This lets the fragment's one method know which
 * list and adapter the tapped position belongs to.
 */
package com.galsaza.view.devsetting.creative.lighting;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class MotionItemClickListener implements AdapterView.OnItemClickListener {
    private final MotionLightingFragment owner;
    private final List items;
    private final com.galsaza.creative.adapter.RainbowWaveAdapter adapter;

    private MotionItemClickListener(MotionLightingFragment owner, List items, com.galsaza.creative.adapter.RainbowWaveAdapter adapter) {
        this.owner = owner;
        this.items = items;
        this.adapter = adapter;
    }

    public static AdapterView.OnItemClickListener create(MotionLightingFragment owner, List items, com.galsaza.creative.adapter.RainbowWaveAdapter adapter) {
        return new MotionItemClickListener(owner, items, adapter);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        owner.selectMotion(this.items, this.adapter, position);
    }
}
