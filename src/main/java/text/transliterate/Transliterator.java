/*
 * Converts a string to Hanyu Pinyin one character at a time with pinyin4j, using only the first
 * reading a character returns. Characters with no reading are copied as they are.
 */
package text.transliterate;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class Transliterator {

    public static String transliterate(String str, HanyuPinyinOutputFormat format, String split) throws BadHanyuPinyinOutputFormatCombination {
        StringBuffer py = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            // characters without a lookup result are copied unchanged
            String record = firstFormatted(str.charAt(i), format);
            if (record != null) {
                py.append(record);
                // The separator follows each converted character except at the string's last
                // index, so "中a" with " " gives "zhong a" (format permitting) but "a中" gives
                // "azhong".
                if (i != str.length() - 1) {
                    py.append(split);
                }
            } else {
                py.append(str.charAt(i));
            }
        }
        return py.toString();
    }

    private static String[] lookupFormatted(char ch, HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
        return PinyinHelper.toHanyuPinyinStringArray(ch, format);
    }

    private static String firstFormatted(char ch, HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
        String[] records = lookupFormatted(ch, format);
        // A null or empty lookup result becomes null, which sends the caller down its copy-through
        // branch.
        return (records != null && records.length > 0) ? records[0] : null;
    }

}
