package text.transliterate;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * The readings of a Chinese character, as pinyin with tone numbers (e.g. "zhong1"), from
 * pinyin4j's table; null for a character that is not Chinese.
 */
class PinyinDictionary {
    private static final PinyinDictionary INSTANCE = new PinyinDictionary();

    static PinyinDictionary getInstance() {
        return INSTANCE;
    }

    String[] getPinyinArray(char ch) {
        return PinyinHelper.toHanyuPinyinStringArray(ch);
    }
}
