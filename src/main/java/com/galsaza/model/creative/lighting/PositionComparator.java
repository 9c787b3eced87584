/*
 * Singleton raw comparator ordering lighting commands by ascending group, used by
 * LightingStore.firstFreeIndex.
 */
package com.galsaza.model.creative.lighting;

import java.util.Comparator;

final class PositionComparator implements Comparator
{
    private static final PositionComparator INSTANCE = new PositionComparator();
    
    private PositionComparator()
    {
    }
    
    public static Comparator getInstance()
    {
        return INSTANCE;
    }
    
    @Override
    public int compare(Object first, Object second)
    {
        // Groups are signed bytes, so the difference stays well within int range.
        return ((LightingCommand) first).getGroup() - ((LightingCommand) second).getGroup();
    }
}
