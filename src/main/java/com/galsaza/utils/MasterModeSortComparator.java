/*
 * Gives the same ascending master-mode order as MasterModeComparator, through its own single
 * instance. upsertItem sorts with this one.
 */
package com.galsaza.utils;

import com.galsaza.model.creative.lighting.LightingItem;

import java.util.Comparator;

final class MasterModeSortComparator implements Comparator {
    private static final MasterModeSortComparator INSTANCE = new MasterModeSortComparator();

    private MasterModeSortComparator() {
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Arguments that are not LightingItem objects make the casts throw ClassCastException.
        return ((LightingItem) o1).getAppMasterMode() - ((LightingItem) o2).getAppMasterMode();
    }
}
