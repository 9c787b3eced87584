/*
 * Orders objects, cast to String, by their toneless lowercase pinyin with no separators, comparing
 * case-insensitively. A non-String argument throws ClassCastException.
 */
package com.galsaza.utils.pinyin;

import java.util.Comparator;

/**
 * 功能：拼音比较
 * <p/>
 */
public class PinyinComparator implements Comparator<Object> {

    @Override
    public int compare(Object obj1, Object obj2) {
        return comparePinyin((String) obj1, (String) obj2);
    }

    /**
     * 功能：比较字符串拼音
     *
     * @return int
     */
    public int comparePinyin(String s1, String s2) {
        return comparePinyinIgnoreCase(s1, s2);
    }

    /**
     * Both strings are converted on every comparison, so sorting n items converts strings about n
     * log n times.
     */
    public static int comparePinyinIgnoreCase(String s1, String s2) {
        String p1 = PinyinUtils.toPinyinWithSeparator(s1, "");
        String p2 = PinyinUtils.toPinyinWithSeparator(s2, "");

        return p1.compareToIgnoreCase(p2);
    }
}
