package com.galsaza.utils.pinyin;

import c.a.a.a.c_2;

public class PinyinUtils {

	public static String toPinyin(String source) {
		return toPinyinWithSeparator(source, "");
	}

	/**
	 * Conversion errors are printed and "" is returned, so callers never see the failure.
	 */
	public static String toPinyinWithSeparator(String source, String separator) {
		c.a.a.a.b_2 pinyinFormatter = new c.a.a.a.b_2();

		pinyinFormatter.a(c.a.a.a.a_2.b);
		pinyinFormatter.a(c_2.b);

		String out = "";
		try {
			out = c.a.a.c_2.a(source, pinyinFormatter, separator);
		} catch (c.a.a.a.a.a_2 e) {
			e.printStackTrace();
		}
		return out;
	}
}
