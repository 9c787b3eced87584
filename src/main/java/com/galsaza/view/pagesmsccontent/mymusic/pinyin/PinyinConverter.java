package com.galsaza.view.pagesmsccontent.mymusic.pinyin;

import com.galsaza.utils.pinyin.PinyinUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The pinyin of song, artist and album names (Chinese characters spelt out, other characters
 * kept), remembered once worked out.
 */
public class PinyinConverter {

    private static final PinyinConverter INSTANCE = new PinyinConverter();

    private final Map<String, String> cache = Collections.synchronizedMap(new HashMap<String, String>());

    public static PinyinConverter getInstance() {
        return INSTANCE;
    }

    public String toPinyin(String text) {
        if (text == null) {
            return "";
        }
        String pinyin = cache.get(text);
        if (pinyin == null) {
            pinyin = PinyinUtils.toPinyin(text);
            cache.put(text, pinyin);
        }
        return pinyin;
    }
}
