/*
 * Converts a string to lowercase pinyin without tone marks through pinyin4j, joining syllables
 * with the given separator.
 */
package com.galsaza.utils.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinUtils {

	public static String toPinyin(String source) {
		return toPinyinWithSeparator(source, "");
	}

	/**
	 * A new formatter is built on each call. The final true argument keeps characters that have no
	 * pinyin in the output instead of dropping them.
	 */
	public static String toPinyinWithSeparator(String source, String separator) {
		HanyuPinyinOutputFormat pinyinFormatter = new HanyuPinyinOutputFormat();

		pinyinFormatter.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		pinyinFormatter.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		String out = "";
		try {
			out = PinyinHelper.toHanYuPinyinString(source, pinyinFormatter, separator, true);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// On a rejected format combination the trace is printed and the empty string set above
			// is returned.
			e.printStackTrace();
		}
		return out;
	}
}
