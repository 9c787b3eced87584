package text.transliterate;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Writes one reading with tone number (e.g. "lu:4") in the given output format.
 */
class PinyinFormatter {
    private static final String VOWELS = "aeiouv";
    private static final String[] MARKS = {"āáǎàa", "ēéěèe", "īíǐìi", "ōóǒòo", "ūúǔùu", "ǖǘǚǜü"};

    static String formatPinyin(String pinyin, HanyuPinyinOutputFormat format) throws BadHanyuPinyinOutputFormatCombination {
        if (format.getToneType() == HanyuPinyinToneType.WITH_TONE_MARK
                && (format.getVCharType() == HanyuPinyinVCharType.WITH_V || format.getVCharType() == HanyuPinyinVCharType.WITH_U_AND_COLON)) {
            throw new BadHanyuPinyinOutputFormatCombination("tone marks need the u-umlaut character");
        }
        String result = pinyin;
        if (format.getToneType() == HanyuPinyinToneType.WITHOUT_TONE) {
            result = result.replaceAll("[1-5]", "");
        } else if (format.getToneType() == HanyuPinyinToneType.WITH_TONE_MARK) {
            result = markTone(result.replace("u:", "v"));
        }
        if (format.getVCharType() == HanyuPinyinVCharType.WITH_V) {
            result = result.replace("u:", "v");
        } else if (format.getVCharType() == HanyuPinyinVCharType.WITH_U_UNICODE) {
            result = result.replace("u:", "ü");
        }
        if (format.getCaseType() == HanyuPinyinCaseType.UPPERCASE) {
            result = result.toUpperCase();
        }
        return result;
    }

    /** "lv4" gives "lǜ": the mark goes on a or e, on the o of "ou", else on the last vowel */
    private static String markTone(String pinyin) {
        char last = pinyin.charAt(pinyin.length() - 1);
        if (last < '1' || last > '5') {
            return pinyin.replace('v', 'ü');
        }
        int tone = last - '1';
        String syllable = pinyin.substring(0, pinyin.length() - 1);
        int at = syllable.indexOf('a');
        if (at < 0) at = syllable.indexOf('e');
        if (at < 0) at = syllable.indexOf("ou");
        if (at < 0) {
            for (int i = syllable.length() - 1; i >= 0; i--) {
                if (VOWELS.indexOf(syllable.charAt(i)) >= 0) {
                    at = i;
                    break;
                }
            }
        }
        if (at >= 0) {
            char marked = MARKS[VOWELS.indexOf(syllable.charAt(at))].charAt(tone);
            syllable = syllable.substring(0, at) + marked + syllable.substring(at + 1);
        }
        return syllable.replace('v', 'ü');
    }
}
