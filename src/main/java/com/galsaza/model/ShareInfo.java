package com.galsaza.model;

/**
 * What a "save to preset" / share action works on: the list or station, where it comes from,
 * the views the popup shows over, and the paging of the list it was taken from.
 */
public class ShareInfo {

    public android.app.Activity activity;
    public android.view.View anchorView;
    public java.util.List albumList;
    public Object metadata;
    public Object extra;
    public Object extras;
    public Object extraInfo;
    public Object resourceInfo;
    public Object callback;
    public Object playlist;
    public android.graphics.Bitmap bitmap;
    public android.graphics.Bitmap imageBitmap;
    public String name = "";
    public String source = "";
    public String title = "";
    public String description = "";
    public String subtitle = "";
    public String url = "";
    public String artist = "";
    public String userName = "";
    public String accountToken = "";
    public String album = "";
    public String shareId = "";
    public String listType = "";
    public String sourceCoverUrl = "";
    public String countryCode = "";
    public String queueTitle = "";
    public String resourceKey = "";
    public String resourceValue = "";
    public String resourceExtra = "";
    public String resourceTag = "";
    public String metaKey = "";
    public String metaValue = "";
    public String presetTag = "";
    public String presetDetail = "";
    public String mediaType = "";
    public int index = 0;
    public int sourceId = 0;
    public int type = 0;
    public int position = 0;
    public int count = 0;
    public int offset = 0;
    public int trackCount = 0;
    public int page = 0;
    public int pageTotal = 0;
    public int total = 0;
    public int subType = 0;
    public int playIndex = 0;
    public int width = 0;
    public int height = 0;
    public int startIndex = 0;
    public int endIndex = 0;
    public int pageCount = 0;
    public int category = 0;
    public int trackIndex = 0;
    public int quality = 0;
    public int presetType = 0;
    public long id = 0;
    public long itemId = 0;
    public long trackId = 0;
    public long albumId = 0;
    public long presetId = 0;
    public long seekPosition = 0;
    public long startPosition = 0;
    public long duration = 0;
    public boolean isLocal = false;
    public boolean local = false;
    public boolean editMode = false;
    public boolean editable = false;
    public boolean showPlayAll = false;
    public boolean isContainer = false;
    public boolean enabled = false;

    /**
     * A suffix that makes a preset key or name unique: "_#~" and the time, yyyy-MM-dd HH:mm:ss.
     */
    public static String keySuffix() {
        return "_#~" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new java.util.Date());
    }

    public static String timeSuffix() { return keySuffix(); }
    public static String createKeySuffix() { return keySuffix(); }
    public static String newSuffix() { return keySuffix(); }
    public static String getNameSuffix() { return keySuffix(); }
    public static String uniqueSuffix() { return keySuffix(); }
    public static String newId() { return keySuffix(); }
    public static String getTitleSuffix() { return keySuffix(); }
    public static String generateKey() { return keySuffix(); }
    public static String createSuffix() { return keySuffix(); }
    public static String newSessionId() { return keySuffix(); }

    /**
     * Gives the popup's title the preset's name when a page sets no title (the now-playing queue,
     * playlist and Qingting station pages set only the name), and hands back the same object
     * (null stays null).
     */
    public static ShareInfo unify(ShareInfo i) {
        if (i == null) {
            return null;
        }
        i.title = text(i.title, i.name);
        return i;
    }

    private static String text(String... values) {
        for (String v : values) {
            if (v != null && v.length() > 0) {
                return v;
            }
        }
        return values[0];
    }
}
