package com.galsaza.model.creative.lighting;

import com.galsaza.model.creative.alarm.AlarmItem;

import java.util.Comparator;

/**
 * 按闹钟序号排序
 */
final class AlarmSlotComparator implements Comparator
{
    private static final AlarmSlotComparator INSTANCE = new AlarmSlotComparator();

    private AlarmSlotComparator()
    {
    }

    public static Comparator getInstance()
    {
        return INSTANCE;
    }

    @Override
    public int compare(Object obj1, Object obj2)
    {
        // Ascending by slot byte; subtracting two bytes cannot overflow an int.
        return ((AlarmItem) obj1).getSlot() - ((AlarmItem) obj2).getSlot();
    }
}
